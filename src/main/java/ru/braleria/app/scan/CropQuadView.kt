/*
 * Shows a bitmap letterboxed inside the view with a four-corner outline over it and lets the user
 * drag each corner. setImage stores the bitmap and a copy of the corners, and layoutImage derives
 * the on-screen rect and scale that toScreen and toImage share to convert between image pixels and
 * view pixels. onTouchEvent grabs the nearest handle on down, moves it in image space on move and
 * releases it on up. onDraw repaints the outline and, during a drag, a magnifier. quad() hands the
 * edited corners back.
 */
package ru.braleria.app.scan

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.hypot

/**
 * Перетаскиваемые 4 угла поверх отсканированной страницы. Координаты узлов
 * храним в пикселях ИСХОДНОГО изображения; отрисовку масштабируем.
 */
class CropQuadView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private var bitmap: Bitmap? = null
    /**
     * Rebuilt in setImage around the current bitmap; drawLoupe rewrites its shader's local matrix
     * on every draw.
     */
    private var loupePaint: Paint? = null
    /** TL, TR, BR, BL в пикселях исходного изображения. */
    private val points = Array(4) { PointF() }
    /**
     * Where the bitmap lands in view pixels; scale is view pixels per image pixel, and layoutImage
     * sets both.
     */
    private val imageRect = RectF()
    private var scale = 1f
    /**
     * Index into points of the corner being dragged, or -1 when none.
     */
    private var dragging = -1
    private val touchPoint = PointF()

    private val density = resources.displayMetrics.density
    /**
     * Sizes are in dp converted to pixels; touchSlop is how far from a handle's centre a finger
     * may land and still grab it, e.g. 96 px at density 3.
     */
    private val handleRadius = 11f * density
    private val touchSlop = 32f * density
    private val loupeRadius = 44f * density

    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f * density
        color = Color.parseColor("#A78BFA")
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#33A78BFA") // тот же цвет, полупрозрачный
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val handleRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = Color.parseColor("#A78BFA")
    }
    // Увеличительное стёкло над пальцем: видно, что и где ставишь.
    private val loupeRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = Color.WHITE
    }
    private val loupeCross = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        color = Color.parseColor("#A78BFA")
    }

    fun setImage(bitmap: Bitmap, quad: Array<PointF>) {
        this.bitmap = bitmap
        // Copies coordinates into the existing PointF objects, so later changes to the caller's
        // array don't move the handles; quad is read as TL, TR, BR, BL in image pixels.
        quad.forEachIndexed { i, p -> points[i].set(p) }
        loupePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        layoutImage()
        requestLayout()
        invalidate()
    }

    /**
     * Returns fresh copies so callers can't move the handles by mutating the result.
     */
    fun quad(): Array<PointF> = Array(4) { PointF(points[it].x, points[it].y) }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutImage()
    }

    /**
     * Fits the bitmap inside the view, keeping its aspect ratio, and centres it: a 3000x4000
     * bitmap in a 1080x1920 view gives scale = min(0.36, 0.48) = 0.36 and imageRect (0, 240, 1080,
     * 1680).
     */
    private fun layoutImage() {
        val b = bitmap ?: return
        scale = minOf(width / b.width.toFloat(), height / b.height.toFloat())
        val w = b.width * scale
        val h = b.height * scale
        imageRect.set((width - w) / 2f, (height - h) / 2f, (width + w) / 2f, (height + h) / 2f)
    }

    private fun toScreen(p: PointF) = PointF(imageRect.left + p.x * scale, imageRect.top + p.y * scale)

    /**
     * Inverse of toScreen, clamped so a dragged corner can't leave the image: in the example
     * above, a touch at y = 100 maps to iy = -388.9 and is clamped to 0.
     */
    private fun toImage(x: Float, y: Float): PointF {
        val b = bitmap ?: return PointF()
        val ix = ((x - imageRect.left) / scale).coerceIn(0f, b.width.toFloat())
        val iy = ((y - imageRect.top) / scale).coerceIn(0f, b.height.toFloat())
        return PointF(ix, iy)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val b = bitmap ?: return
        // Covers the case where the view had no size when setImage ran, which left imageRect
        // empty.
        if (imageRect.isEmpty) layoutImage()
        canvas.drawBitmap(b, null, imageRect, null)

        val sp = points.map { toScreen(it) }
        val poly = Path().apply {
            moveTo(sp[0].x, sp[0].y)
            for (i in 1..3) lineTo(sp[i].x, sp[i].y)
            close()
        }
        // Fill first, then the edge, so the outline stays fully visible over the translucent fill.
        canvas.drawPath(poly, fillPaint)
        canvas.drawPath(poly, edgePaint)
        for (p in sp) {
            canvas.drawCircle(p.x, p.y, handleRadius, handlePaint)
            canvas.drawCircle(p.x, p.y, handleRadius, handleRing)
        }

        // Лупа над перетаскиваемым углом — видно и куда целишься и что внутри.
        if (dragging >= 0) drawLoupe(canvas, sp[dragging])
    }

    /**
     * Fills a circle with the bitmap magnified 2.5x around the dragged corner: the matrix scales
     * image pixels by mag and shifts them so the target image point lands at the loupe centre (cx,
     * cy), where the cross marks it.
     */
    private fun drawLoupe(canvas: Canvas, at: PointF) {
        val paint = loupePaint ?: return
        val offset = 16f * density
        // Уносим лупу в сторону, противоположную углу, чтобы не перекрывать его.
        val cx = if (at.x < width / 2f) width - loupeRadius - offset else loupeRadius + offset
        // The loupe always sits at the top of the view; only its side depends on the corner.
        val cy = loupeRadius + offset
        val mag = 2.5f
        val targetImg = toImage(at.x, at.y)
        val m = Matrix().apply {
            setScale(mag, mag)
            postTranslate(cx - targetImg.x * mag, cy - targetImg.y * mag)
        }
        paint.shader.setLocalMatrix(m)
        canvas.drawCircle(cx, cy, loupeRadius, paint)
        canvas.drawCircle(cx, cy, loupeRadius, loupeRing)
        val arm = 10f * density
        canvas.drawLine(cx - arm, cy, cx + arm, cy, loupeCross)
        canvas.drawLine(cx, cy - arm, cx, cy + arm, loupeCross)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Finds the handle whose screen position is closest to the finger; it is grabbed
                // only within touchSlop, and returning false means this view gets no further
                // events of this gesture.
                val nearest = points.indices.minByOrNull {
                    val p = toScreen(points[it])
                    hypot(p.x - event.x, p.y - event.y)
                } ?: return false
                val sp = toScreen(points[nearest])
                return if (hypot(sp.x - event.x, sp.y - event.y) > touchSlop) false else {
                    dragging = nearest
                    touchPoint.set(event.x, event.y)
                    // Keeps a parent from intercepting the drag; released again on up or cancel.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    invalidate()
                    true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging < 0) return false
                // Places the corner at the finger's position in image pixels, clamped by toImage.
                points[dragging].set(toImage(event.x, event.y))
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = -1
                parent?.requestDisallowInterceptTouchEvent(false)
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
