/*
 * Turns a frame given as fractions of the preview view into a pixel rectangle of a captured image.
 * visible finds the part of the image the view showed, and rectFor places the fractions inside it,
 * widens them by an optional margin and clamps the result to the image.
 */
package ru.braleria.app.scan

import android.graphics.RectF
import org.opencv.core.Rect

/**
 * Один контракт между UI и OpenCV. Он учитывает PreviewView.viewPort, а
 * без него — FIT по пропорциям вида, и нормализует размеры, поэтому
 * одинаковые нормализованные рамки дают одинаковые прямоугольники.
 */
internal class FrameCrop(
    private val fractions: RectF,
    private val viewAspect: Float,
    private val viewPortApplied: Boolean
) {

    private fun visible(width: Int, height: Int): RectF {
        if (viewPortApplied || viewAspect <= 0f || width <= 0 || height <= 0) {
            return RectF(0f, 0f, 1f, 1f)
        }
        val imageAspect = width.toFloat() / height.toFloat()
        // Example: a 4000x3000 image in a square view keeps 0.75 of the width, so the visible x
        // range is 0.125 to 0.875.
        return if (imageAspect > viewAspect) {
            val keep = viewAspect / imageAspect
            val inset = ((1f - keep) / 2f)
            RectF(inset, 0f, (keep + 1f) / 2f, 1f)
        } else {
            val keep = imageAspect / viewAspect
            val inset = ((1f - keep) / 2f)
            RectF(0f, inset, 1f, (keep + 1f) / 2f)
        }
    }

    fun rectFor(width: Int, height: Int, margin: Float = 0f): Rect {
        val visible = visible(width, height)
        var left = visible.left + fractions.left * visible.width()
        var top = visible.top + fractions.top * visible.height()
        var right = visible.left + fractions.right * visible.width()
        var bottom = visible.top + fractions.bottom * visible.height()
        val dx = (right - left) * margin
        val dy = (bottom - top) * margin
        left -= dx
        top -= dy
        right += dx
        bottom += dy
        // For images at least 2 pixels on each side, clamping keeps the rectangle inside the image
        // and at least 2 pixels wide and high, even for empty or inverted fractions.
        val l = (left * width).toInt().coerceIn(0, width - 2)
        val t = (top * height).toInt().coerceIn(0, height - 2)
        val r = (right * width).toInt().coerceIn(l + 2, width)
        val b = (bottom * height).toInt().coerceIn(t + 2, height)
        return Rect(l, t, r - l, b - t)
    }
}
