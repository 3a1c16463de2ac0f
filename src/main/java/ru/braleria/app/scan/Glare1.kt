package ru.braleria.app.scan

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.photo.Photo

/**
 * Убирает блики на глянцевой бумаге — пятна отражения лампы.
 *
 * Признак блика: высокая яркость (>245) + низкое насыщение (<40).
 * Пятно заполняем inpaint'ом по краям.
 */
object Glare1 {

    private const val MIN_VALUE = 245.0
    private const val MAX_SATURATION = 40.0

    // Блик не должен быть мельче 0.1 % и не крупнее 3 % площади.
    // Иначе это не блик, а белый фон/тень, которую нельзя закрашивать.
    private const val MIN_FRACTION = 0.001
    private const val MAX_FRACTION = 0.03

    fun apply(src: Mat): Mat {
        val hsv = Mat()
        Imgproc.cvtColor(src, hsv, Imgproc.COLOR_BGR2HSV)

        val channels = ArrayList<Mat>()
        Core.split(hsv, channels)

        val vMask = Mat()
        // Keeps pixels with V strictly above 245.
        Imgproc.threshold(channels[2], vMask, MIN_VALUE, 255.0, Imgproc.THRESH_BINARY)

        val sMask = Mat()
        // The inverted threshold keeps pixels with S at most 40.
        Imgproc.threshold(channels[1], sMask, MAX_SATURATION, 255.0, Imgproc.THRESH_BINARY_INV)

        channels.forEach { it.release() }
        hsv.release()

        val mask = Mat()
        Core.bitwise_and(vMask, sMask, mask)
        vMask.release()
        sMask.release()

        // Убираем мелкие блики
        val kernelSmall = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(3.0, 3.0))
        val kernelLarge = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(5.0, 5.0))
        // Opening drops specks smaller than the 3x3 ellipse. Dilation then widens the spot so
        // inpaint also covers its rim.
        Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_OPEN, kernelSmall)
        Imgproc.dilate(mask, mask, kernelLarge)  // чуть расширим, чтобы пятно точно убралось
        kernelSmall.release()
        kernelLarge.release()

        // Measured after dilation. For 1000x1000 the mask must hold 1000 to 30000 pixels.
        val fraction = Core.countNonZero(mask) / (mask.rows().toDouble() * mask.cols())
        if (fraction < MIN_FRACTION || fraction > MAX_FRACTION) {
            mask.release()
            // Returns a clone, so the caller always gets a new Mat to release, whichever branch
            // runs.
            return src.clone()   // либо блика нет, либо фон принят за блик
        }

        val out = Mat()
        // Fills the masked pixels from their surroundings within a 3 px radius (Telea method).
        Photo.inpaint(src, mask, out, 3.0, Photo.INPAINT_TELEA)
        mask.release()
        return out
    }
}
