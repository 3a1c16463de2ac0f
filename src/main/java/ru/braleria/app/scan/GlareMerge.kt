/*
 * Removes glare from a series of photos of the same scene and returns the cleaned crop of the
 * first photo. Every frame is loaded at the working size, and each extra frame is aligned to the
 * first one. Alignment uses a homography found from ORB features on small, contrast-equalised grey
 * copies. That homography is rescaled into crop coordinates, and the aligned frame is warped
 * straight into the crop and gain-matched to it. All layers are then reduced per pixel to a low
 * order statistic. That value replaces the reference only where the reference is clearly brighter,
 * through a feathered mask. Mats are released by their current owner as they are consumed, and
 * temporaries go through MatBag.
 */
package ru.braleria.app.scan

import android.util.Log
import java.io.File
import kotlin.math.roundToInt
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDMatch
import org.opencv.core.MatOfKeyPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.features2d.BFMatcher
import org.opencv.features2d.ORB
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

/**
 * Склейка серии кадров против блика: кадры совмещаются с опорным
 * гомографией (ORB на уменьшенной серой копии), по общему кропу
 * берётся нижняя порядковая статистика, и она плавно вносится в
 * опорный кадр только там, где опорный заметно светлее неё (зона блика).
 */
object GlareMerge {

    private const val TAG = "BraleriaMerge"
    /**
     * Upper limit for the long side of the grey copies used for feature detection; smaller images
     * are not enlarged.
     */
    private const val DETECT_SIDE = 1000
    /**
     * RANSAC must keep at least this many matched pairs for a homography to be accepted.
     */
    private const val MIN_INLIERS = 15

    /**
     * usedFrames counts the reference plus every aligned frame. sourceWidth, sourceHeight and crop
     * are in working-size pixels, not in the pixels of the original file.
     */
    class Result(
        val image: Mat,
        val usedFrames: Int,
        val totalFrames: Int,
        val sourceWidth: Int,
        val sourceHeight: Int,
        val crop: Rect,
    )

    /**
     * [frames] — первый кадр опорный, остальные совмещаются с ним.
     * [cropFor] задаёт кроп по размеру рабочего кадра.
     */
    fun merge(
        frames: List<File>,
        workSide: Int,
        cropFor: (Int, Int) -> Rect,
    ): Result? {
        /**
         * Also returns null when the first file cannot be read; an unreadable later frame is only
         * skipped.
         */
        if (frames.isEmpty()) return null

        val base = loadWorking(frames[0], workSide) ?: return null
        val fullWidth = base.width()
        val fullHeight = base.height()
        val crop0 = cropFor(fullWidth, fullHeight)
        /**
         * Cloned so the crop owns its pixels and survives the release of base.
         */
        val baseCrop = Mat(base, crop0).clone()
        if (frames.size == 1) {
            base.release()
            return Result(baseCrop, 1, 1, fullWidth, fullHeight, crop0)
        }

        val temps = MatBag()
        val warped = mutableListOf<Mat>()
        try {
            // scale maps small-copy coordinates back to working size: a 3000 px wide working frame
            // with a 1000 px copy gives 3.0, and a frame already within DETECT_SIDE gives 1.0.
            val smallBase = temps.keep(smallGray(base, DETECT_SIDE))
            val scale = fullWidth.toDouble() / smallBase.width()
            base.release()
            for (f in frames.drop(1)) {
                val raw = loadWorking(f, workSide) ?: continue
                // Frames must match the reference size, because scale and the crop were both
                // derived from the reference.
                if (raw.width() != fullWidth || raw.height() != fullHeight) {
                    Log.w(TAG, "Кадр ${f.name} другого размера, пропускаем")
                    raw.release()
                    continue
                }
                val small = smallGray(raw, DETECT_SIDE)
                // Maps points of this frame's small copy onto the reference's small copy.
                val homography = homography(small, smallBase)
                small.release()
                if (homography == null) {
                    Log.w(TAG, "Кадр ${f.name} не совместился, пропускаем")
                    raw.release()
                    continue
                }
                val hc = toCropHomography(homography, scale, crop0.x, crop0.y)
                homography.release()
                val target = Mat()
                // Warps only into the crop rectangle. BORDER_REPLICATE fills areas outside the
                // frame with edge pixels rather than black, which would otherwise always win the
                // minimum.
                Imgproc.warpPerspective(
                    raw, target, hc, Size(crop0.width.toDouble(), crop0.height.toDouble()),
                    Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE, Scalar(0.0, 0.0, 0.0),
                )
                raw.release()
                hc.release()
                // Evens out exposure differences before stacking, so they do not decide which
                // layer is darkest.
                matchGain(target, baseCrop)
                warped.add(target)
            }
            if (warped.isEmpty()) {
                return Result(baseCrop, 1, frames.size, fullWidth, fullHeight, crop0)
            }
            val usable = warped.size + 1
            val low = lowOrderStatistic(baseCrop, warped)
            // lowOrderStatistic has already released or returned these Mats, so the list is
            // emptied to keep the catch block from releasing them again.
            warped.clear()
            val out = blendGlare(baseCrop, low)
            low.release()
            baseCrop.release()
            return Result(out, usable, frames.size, fullWidth, fullHeight, crop0)
        } catch (t: Throwable) {
            Log.w(TAG, "Склейка не удалась: $t")
            warped.forEach { it.release() }
            return Result(baseCrop, 1, frames.size, fullWidth, fullHeight, crop0)
        } finally {
            temps.release()
            // Covers a failure before the earlier release of base; releasing it a second time has
            // no further effect.
            base.release()
        }
    }

    /** Загружает кадр и уменьшает до [workSide] по длинной стороне; null, если не прочитался. */
    private fun loadWorking(file: File, workSide: Int): Mat? {
        // imread yields an empty Mat rather than null when the file cannot be decoded.
        val raw = Imgcodecs.imread(file.absolutePath, Imgcodecs.IMREAD_COLOR)
        if (raw.empty()) {
            raw.release()
            return null
        }
        val resized = resizeToSide(raw, workSide)
        // resizeToSide may return its input unchanged, so raw is released only when a new Mat was
        // made.
        if (resized !== raw) raw.release()
        return resized
    }

    private fun resizeToSide(src: Mat, side: Int): Mat {
        val longSide = maxOf(src.width(), src.height())
        // Returns the same instance when no shrink is needed, so callers test identity before
        // releasing.
        if (longSide <= side) return src
        // For example, 4000×3000 with side 2000 gives k = 0.5 and a 2000×1500 result using area
        // averaging.
        val k = side.toDouble() / longSide
        val dst = Mat()
        Imgproc.resize(src, dst, Size(src.width() * k, src.height() * k), 0.0, 0.0, Imgproc.INTER_AREA)
        return dst
    }

    private fun smallGray(src: Mat, side: Int): Mat {
        val small = resizeToSide(src, side)
        val gray = Mat()
        Imgproc.cvtColor(small, gray, Imgproc.COLOR_BGR2GRAY)
        if (small !== src) small.release()
        // CLAHE (clip 2, 8×8 tiles) evens out local contrast, so features are still found in dim
        // areas and around glare.
        val clahe = Imgproc.createCLAHE(2.0, Size(8.0, 8.0))
        clahe.apply(gray, gray)
        clahe.collectGarbage()
        return gray
    }

    /** Гомография [from] → [to] по ORB; null, если совмещение ненадёжно. */
    private fun homography(from: Mat, to: Mat): Mat? {
        val orb = ORB.create(3000)
        val mask = Mat()
        val kpFrom = MatOfKeyPoint()
        val kpTo = MatOfKeyPoint()
        val descFrom = Mat()
        val descTo = Mat()
        try {
            orb.detectAndCompute(from, mask, kpFrom, descFrom)
            orb.detectAndCompute(to, mask, kpTo, descTo)
            if (descFrom.empty() || descTo.empty()) return null

            val matches = MatOfDMatch()
            // Cross-check keeps only mutual best matches; Hamming distance suits ORB's binary
            // descriptors.
            BFMatcher.create(Core.NORM_HAMMING, true).match(descFrom, descTo, matches)
            val sorted = matches.toList().sortedBy { it.distance }
            matches.release()
            if (sorted.size < 30) return null
            // Keeps the better half but never fewer than 30: 200 matches keep 100, while 50
            // matches keep 30.
            val good = sorted.take(maxOf(30, sorted.size / 2))

            val arrFrom = kpFrom.toArray()
            val arrTo = kpTo.toArray()
            val srcPts = MatOfPoint2f(*good.map { arrFrom[it.queryIdx].pt }.toTypedArray())
            val dstPts = MatOfPoint2f(*good.map { arrTo[it.trainIdx].pt }.toTypedArray())
            val inliers = Mat()
            // The RANSAC reprojection threshold of 3 px applies in small-copy pixels.
            val h = Calib3d.findHomography(srcPts, dstPts, Calib3d.RANSAC, 3.0, inliers)
            val usable = !h.empty() && Core.countNonZero(inliers) >= MIN_INLIERS
            srcPts.release()
            dstPts.release()
            inliers.release()
            if (!usable) {
                h.release()
                return null
            }
            return h
        } catch (t: Throwable) {
            Log.w(TAG, "Поиск гомографии сорвался: $t")
            return null
        } finally {
            mask.release()
            kpFrom.release()
            kpTo.release()
            descFrom.release()
            descTo.release()
        }
    }

    /**
     * Переводит гомографию из уменьшенных копий в рабочий размер и
     * сдвигает выход в систему координат кропа.
     */
    private fun toCropHomography(h: Mat, scale: Double, x0: Int, y0: Int): Mat {
        val a = DoubleArray(9)
        h.get(0, 0, a)
        // Computes S·H·S⁻¹ with S = diag(scale, scale, 1). For example, a shift of (5, 2) in the
        // small copy becomes (15, 6) when scale is 3.
        val s = doubleArrayOf(
            a[0], a[1], a[2] * scale,
            a[3], a[4], a[5] * scale,
            a[6] / scale, a[7] / scale, a[8],
        )
        // Left-multiplies by a translation of (−x0, −y0): the first and second rows each lose x0
        // or y0 times the third row, so output coordinates start at the crop's corner.
        for (row in 0 until 3) {
            s[row] -= x0 * s[6 + row]
            s[3 + row] -= y0 * s[6 + row]
        }
        return Mat(3, 3, CvType.CV_64F).apply { put(0, 0, *s) }
    }

    /** Уравнивает средние каналов кадра по опорному (коэффициент 0.5–2). */
    private fun matchGain(frame: Mat, ref: Mat) {
        val mr = Core.mean(ref)
        val mf = Core.mean(frame)
        // With a reference mean of 120 and a frame mean of 100 the gain is 1.2. Channels with a
        // mean of 1 or less keep a gain of 1 to avoid dividing by near zero.
        val g = DoubleArray(3) { ch ->
            if (mf.`val`[ch] > 1.0) (mr.`val`[ch] / mf.`val`[ch]).coerceIn(0.5, 2.0) else 1.0
        }
        // The frame is scaled in place, and 8-bit values saturate at 255.
        Core.multiply(frame, Scalar(g[0], g[1], g[2]), frame)
    }

    /**
     * Поэлементная нижняя порядковая статистика сортирующей сетью
     * минимумов-максимумов: при 2–3 слоях берётся минимум, иначе —
     * второй снизу среди первых четырёх слоёв.
     */
    private fun lowOrderStatistic(base: Mat, others: List<Mat>): Mat {
        val stack = ArrayList<Mat>(others.size + 1)
        // Cloned because sortSlot releases what it replaces, and the caller still owns base. The
        // Mats in others are consumed.
        stack.add(base.clone())
        stack.addAll(others)
        val pick = when (stack.size) {
            2 -> {
                sortSlot(stack, 0, 1)
                0
            }
            3 -> {
                sortSlot(stack, 0, 1)
                sortSlot(stack, 0, 2)
                sortSlot(stack, 1, 2)
                0
            }
            else -> {
                sortSlot(stack, 0, 1)
                sortSlot(stack, 2, 3)
                sortSlot(stack, 0, 2)
                sortSlot(stack, 1, 3)
                sortSlot(stack, 1, 2)
                1
            }
        }
        val out = stack[pick]
        // Every slot except the chosen one is released, including layers beyond the fourth.
        stack.forEachIndexed { i, m -> if (i != pick) m.release() }
        return out
    }

    /** Меняет слоты местами так, чтобы stack[i] стал минимумом, stack[j] — максимумом. */
    private fun sortSlot(stack: MutableList<Mat>, i: Int, j: Int) {
        val lo = Mat()
        val hi = Mat()
        // Works per pixel and per channel, so a single output pixel may combine channels taken
        // from different layers.
        Core.min(stack[i], stack[j], lo)
        Core.max(stack[i], stack[j], hi)
        stack[i].release()
        stack[j].release()
        stack[i] = lo
        stack[j] = hi
    }

    /**
     * Вносит [low] в [base] там, где опорный кадр заметно светлее (блик):
     * маска по разнице яркостей чистится морфологией, расширяется и
     * размывается для плавного перехода.
     */
    private fun blendGlare(base: Mat, low: Mat): Mat {
        val temps = MatBag()
        try {
            val gb = temps.keep(Mat())
            val gl = temps.keep(Mat())
            Imgproc.cvtColor(base, gb, Imgproc.COLOR_BGR2GRAY)
            Imgproc.cvtColor(low, gl, Imgproc.COLOR_BGR2GRAY)
            val diff = temps.keep(Mat())
            // Subtraction saturates at zero for 8-bit data, so pixels where the low layer is
            // brighter never enter the mask.
            Core.subtract(gb, gl, diff)
            val mask = temps.keep(Mat())
            Imgproc.threshold(diff, mask, 10.0, 255.0, Imgproc.THRESH_BINARY)

            // Kernel sizes are tuned for a 2400 px long side. For 1200 px the scale is 0.5,
            // kernel(9.0) gives 5, kernel(3.0) gives the minimum of 3, and the feather gives 17.
            val scale = maxOf(base.width(), base.height()) / 2400.0
            fun kernel(size: Double): Mat {
                val side = maxOf(3, odd(size * scale)).toDouble()
                return temps.keep(Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, Size(side, side)))
            }
            // Opening first removes isolated specks. Closing then fills small holes, and dilation
            // widens the mask past the glare edge.
            Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_OPEN, kernel(3.0))
            Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE, kernel(9.0))
            Imgproc.dilate(mask, mask, kernel(7.0))
            val feather = maxOf(7, odd(scale * 31.0))
            Imgproc.GaussianBlur(mask, mask, Size(feather.toDouble(), feather.toDouble()), 0.0)
            val alpha = temps.keep(Mat())
            mask.convertTo(alpha, CvType.CV_32F, 1.0 / 255.0)

            val bBase = mutableListOf<Mat>()
            val bLow = mutableListOf<Mat>()
            Core.split(base, bBase)
            Core.split(low, bLow)
            val channels = mutableListOf<Mat>()
            try {
                for (i in 0..2) {
                    val a = Mat()
                    val b = Mat()
                    bBase[i].convertTo(a, CvType.CV_32F)
                    bLow[i].convertTo(b, CvType.CV_32F)
                    // Computes base + (low − base)·alpha per channel: alpha 0 keeps the reference,
                    // and alpha 1 takes the low layer.
                    Core.subtract(b, a, b)
                    Core.multiply(b, alpha, b)
                    Core.add(a, b, a)
                    val out = Mat()
                    a.convertTo(out, CvType.CV_8U)
                    channels.add(out)
                    a.release()
                    b.release()
                }
                val merged = Mat()
                Core.merge(channels, merged)
                return merged
            } finally {
                bBase.forEach { it.release() }
                bLow.forEach { it.release() }
                // Merge copies the channel data, so the per-channel Mats can be released even on
                // success. base and low remain the caller's.
                channels.forEach { it.release() }
            }
        } finally {
            temps.release()
        }
    }

    /**
     * Setting the lowest bit makes an even value odd by adding one: 4.3 gives 5, and 5.0 stays 5.
     */
    private fun odd(x: Double): Int = x.roundToInt() or 1

    /** Набор временных Mat + чистка на любом исходе. */
    private class MatBag {
        private val list = mutableListOf<Mat>()
        /**
         * Returns its argument, so allocation and registration fit into one expression.
         */
        fun <T : Mat> keep(m: T): T {
            list.add(m)
            return m
        }

        fun release() {
            list.forEach { it.release() }
            // Clearing makes a repeated release call a no-op.
            list.clear()
        }
    }
}
