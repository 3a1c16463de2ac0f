/*
 * Finds a page outline in a frame, measures how much of the frame it covers and straightens it
 * into a rectangle. findQuad searches a downscaled copy, scales the chosen corners back and orders
 * them TL, TR, BR, BL, the order warpQuad and coverage take. defaultQuad gives the full-frame
 * fallback in the same order. Mats created here are released here; the Mat returned by warpQuad
 * belongs to the caller.
 */
package ru.braleria.app.scan

import android.util.Log
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Поиск четырёхугольника страницы и выравнивание перспективы через OpenCV.
 * Контуры ищутся на уменьшенной копии (длинная сторона не больше DETECT_SIDE),
 * найденные углы пересчитываются в координаты исходного кадра.
 */
object DocDetect {

    private const val TAG = "BraleriaDetect"
    // Длинная сторона уменьшенной копии, на которой ищутся контуры.
    private const val DETECT_SIDE = 900.0

    /** Углы TL, TR, BR, BL в системе координат `src.width x src.height`. Или null. */
    fun findQuad(src: Mat): Array<Point>? {
        val scaled = Mat()
        val gray = Mat()
        val edges = Mat()
        val kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))
        val hierarchy = Mat()
        return try {
            // E.g. a 4000x3000 frame gives downscale 0.225 and a 900x675 copy; frames no larger
            // than DETECT_SIDE are copied unchanged, so scale is 1.
            val downscale = DETECT_SIDE / maxOf(src.width(), src.height())
            if (downscale < 1) {
                Imgproc.resize(src, scaled, Size(src.width() * downscale, src.height() * downscale), 0.0, 0.0, Imgproc.INTER_AREA)
            } else {
                src.copyTo(scaled)
            }
            // Factor back to src pixels, about 4.44 in that example; it is taken from widths only
            // and applied to both axes.
            val scale = src.width().toDouble() / scaled.width()
            // Expects a 3-channel BGR input; blur, Canny and a 3x3 dilation close small gaps so
            // the page border forms one external contour.
            Imgproc.cvtColor(scaled, gray, Imgproc.COLOR_BGR2GRAY)
            Imgproc.GaussianBlur(gray, gray, Size(5.0, 5.0), 0.0)
            Imgproc.Canny(gray, edges, 50.0, 150.0)
            Imgproc.dilate(edges, edges, kernel)

            val contours = ArrayList<MatOfPoint>()
            Imgproc.findContours(edges, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            val pageArea = scaled.width().toDouble() * scaled.height()
            // Only the eight largest contours are tried, biggest first; the first whose
            // approximation (tolerance 2% of perimeter) has exactly four convex vertices and
            // covers over 15% of the copy wins, e.g. more than 91125 px² of a 900x675 copy.
            val best = contours.asSequence()
                .map { it to Imgproc.contourArea(it) }
                .sortedByDescending { it.second }
                .take(8)
                // Подходит выпуклый четырёхугольник площадью больше 15% кадра.
                .firstNotNullOfOrNull { (contour, _) ->
                    val curve = MatOfPoint2f(*contour.toArray())
                    val perimeter = Imgproc.arcLength(curve, true)
                    val approx = MatOfPoint2f()
                    Imgproc.approxPolyDP(curve, approx, 0.02 * perimeter, true)
                    val arr = approx.toArray()
                    val area = Imgproc.contourArea(approx)
                    val vertices = MatOfPoint(*arr)
                    val ok = arr.size == 4 && area > 0.15 * pageArea && Imgproc.isContourConvex(vertices)
                    curve.release()
                    approx.release()
                    vertices.release()
                    if (ok) arr else null
                }
            contours.forEach { it.release() }
            // Returning here still runs finally, so the working mats are released on every path.
            best ?: return null
            // Масштабируем углы из уменьшенной копии обратно в пространство src.
            order(best.map { Point(it.x * scale, it.y * scale) }.toTypedArray())
        } catch (t: Throwable) {
            Log.w(TAG, "Поиск границ сорвался: $t")
            null
        } finally {
            scaled.release()
            gray.release()
            edges.release()
            kernel.release()
            hierarchy.release()
        }
    }

    /** Четырёхугольник по всему кадру. */
    fun defaultQuad(width: Int, height: Int): Array<Point> {
        // Uses the last pixel index on each axis, so the corners sit on the frame's outermost
        // pixels.
        return arrayOf(
            Point(0.0, 0.0),
            Point(width - 1.0, 0.0),
            Point(width - 1.0, height - 1.0),
            Point(0.0, height - 1.0)
        )
    }

    /** Доля кадра, охваченная четырёхугольником (площадь по формуле шнурования). */
    fun coverage(quad: Array<Point>, width: Int, height: Int): Double {
        // The shoelace sum works for either winding because of abs; defaultQuad(100, 100) gives
        // 9801 / 10000 = 0.9801, not 1, since that quad spans 99x99.
        if (width <= 0 || height <= 0) return 0.0
        var twice = 0.0
        for (i in quad.indices) {
            val a = quad[i]
            val b = quad[(i + 1) % quad.size]
            twice += a.x * b.y - b.x * a.y
        }
        return 0.5 * abs(twice) / (width.toDouble() * height.toDouble())
    }

    /**
     * Вырезает четырёхугольник [TL, TR, BR, BL] и разворачивает его в
     * прямоугольник перспективным преобразованием. Размер результата берётся
     * по более длинным противоположным сторонам, не меньше 16 px.
     */
    fun warpQuad(src: Mat, quad: Array<Point>): Mat {
        val (tl, tr, br, bl) = quad
        // Output size follows the longer of each pair of opposite sides: tl(0,0), tr(400,20),
        // br(410,600), bl(10,590) give widths 400.5 and 400.1, so outW = 400, and heights 590.1
        // and 580.1, so outH = 590; both are truncated and floored at 16 px.
        val outW = maxOf(dist(tl, tr), dist(bl, br)).toInt().coerceAtLeast(16)
        val outH = maxOf(dist(tl, bl), dist(tr, br)).toInt().coerceAtLeast(16)
        val srcQuad = MatOfPoint2f(tl, tr, br, bl)
        val dstQuad = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(outW - 1.0, 0.0),
            Point(outW - 1.0, outH - 1.0),
            Point(0.0, outH - 1.0)
        )
        val matrix = Imgproc.getPerspectiveTransform(srcQuad, dstQuad)
        val warped = Mat()
        // BORDER_REPLICATE fills samples outside src from its edge pixels, so the black Scalar
        // does not take part in the fill.
        Imgproc.warpPerspective(src, warped, matrix, Size(outW.toDouble(), outH.toDouble()), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE, Scalar(0.0, 0.0, 0.0))
        srcQuad.release()
        dstQuad.release()
        matrix.release()
        return warped
    }

    private fun dist(a: Point, b: Point) = hypot(a.x - b.x, a.y - b.y)

    /** Упорядочиваем углы как [TL, TR, BR, BL]. */
    private fun order(points: Array<Point>): Array<Point> {
        val sums = points.sortedBy { it.x + it.y }
        val diffs = points.sortedBy { it.y - it.x }
        val tl = sums.first()
        val br = sums.last()
        val tr = diffs.first().takeIf { it != tl && it != br } ?: points.first { it != tl && it != br }
        val bl = points.first { it != tl && it != br && it != tr }
        return arrayOf(tl, tr, br, bl)
    }
}
