package ru.braleria.app.scan

import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfFloat
import org.opencv.core.MatOfInt
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

/**
 * Мягкая обработка фото:
 *  1. Серый мир — убирает цветной оттенок, только для цветных снимков.
 *  2. Растяжение контраста по гистограмме яркости с отсечением краёв.
 */
object Enhance {

    private const val CLIP = 0.01 // доля пикселей, отсекаемая с каждого края гистограммы
    private const val COLOR_MIN_SATURATION = 20.0
    private const val GAIN_MIN = 0.7
    private const val GAIN_MAX = 1.4

    /**
     * Works on a copy, so src is never modified; the caller owns and must release the returned
     * Mat.
     */
    fun apply(src: Mat): Mat {
        val out = src.clone()

        // Средняя насыщенность: почти серые снимки балансом белого не трогаем.
        val hsv = Mat()
        Imgproc.cvtColor(src, hsv, Imgproc.COLOR_BGR2HSV)
        // Index 1 of the HSV mean is the average saturation. Near-grey shots skip the gains, so a
        // neutral frame gets no colour cast.
        val saturation = Core.mean(hsv).`val`[1]
        hsv.release()

        if (saturation > COLOR_MIN_SATURATION) {
            val means = Core.mean(src).`val`      // BGR
            val gray = (means[0] + means[1] + means[2]) / 3.0
            val gains = DoubleArray(3) {
                (gray / means[it].coerceAtLeast(1.0)).coerceIn(GAIN_MIN, GAIN_MAX)
            }
            Core.multiply(out, Scalar(gains[0], gains[1], gains[2]), out)
        }

        stretchContrast(out)
        return out
    }

    /**
     * Линейно растягивает яркость так, чтобы CLIP-доля самых тёмных и
     * самых светлых пикселей ушла в 0 и 255. Узкий диапазон не трогаем.
     */
    private fun stretchContrast(img: Mat) {
        val gray = Mat()
        Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGR2GRAY)
        val hist = Mat()
        Imgproc.calcHist(
            listOf(gray), MatOfInt(0), Mat(), hist,
            MatOfInt(256), MatOfFloat(0f, 256f)
        )
        val total = gray.total().toDouble()
        gray.release()

        var low = 0
        var lowSum = 0.0
        for (i in 0 until 256) {
            lowSum += hist.get(i, 0)[0]
            // Stops at the first bin where the running count reaches 1% of all pixels.
            if (lowSum >= total * CLIP) {
                low = i
                break
            }
        }

        var high = 255
        var highSum = 0.0
        for (i in 255 downTo 0) {
            highSum += hist.get(i, 0)[0]
            if (highSum >= total * CLIP) {
                high = i
                break
            }
        }
        hist.release()

        val range = high - low
        // Example: low 20 and high 220 give scale 1.275 and offset -25.5, so 20 maps to 0 and 220
        // to 255. Values outside that range saturate.
        if (range > 30) {
            val scale = 255.0 / range
            img.convertTo(img, -1, scale, -low * scale)
        }
    }
}
