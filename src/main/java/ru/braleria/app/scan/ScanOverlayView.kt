/*
 * Draws a scan overlay: a translucent scrim everywhere except a rounded-rectangle hole, a white
 * border and accent corner brackets around that hole, and, when there is more than one shot, a row
 * of progress dots inside it. Size changes and portrait toggles both go through layoutFrame, which
 * recomputes the frame and the hole path and then re-lays the dots; setProgress re-lays only the
 * dots. While the view is attached, a repeating animator drives pulsePhase from 0 to 1 and
 * invalidates on each step, which makes the current dot's ring grow and fade. frameFractions
 * reports the frame relative to the view's size.
 */
package ru.braleria.app.scan

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * Frames the scan: a dimmed scrim with a bright cut-out, rounded accent
 * corners, and up to four stage dots inside the frame that mark the shots.
 */
class ScanOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /**
     * Multiplier from dp to pixels, used for the stroke widths, the dot radius and the pulse
     * growth.
     */
    private val density = resources.displayMetrics.density

    private val scrim = Paint().apply { color = Color.parseColor("#99000000") }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        color = Color.WHITE
    }
    private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 5f * density
        strokeCap = Paint.Cap.ROUND
        color = ACCENT
    }
    private val dotDone = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT }
    private val dotTodo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = 0xB3FFFFFF.toInt()
    }
    private val dotCurrent = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val pulse = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        color = Color.WHITE
    }

    private val frame = RectF()
    private val hole = Path()
    private val dots = ArrayList<PointF>()
    /**
     * Starts at 1, so no dots are drawn until setProgress reports more than one shot.
     */
    private var total = 1
    /**
     * Index of the shot in progress: dots below it are drawn filled, dots above it as outlines.
     */
    private var current = 0

    private var pulsePhase = 0f

    /**
     * True when the viewfinder is held in portrait. The frame is then 3:4
     * (width:height) instead of 4:3.
     */
    var portrait: Boolean = false
        set(value) {
            // Returning early skips a relayout and redraw when the value is unchanged.
            if (field == value) return
            field = value
            layoutFrame()
            invalidate()
        }

    /** The frame's bounds as fractions of the view; the whole view while
     *  nothing is laid out yet. */
    fun frameFractions(): RectF {
        // The frame stays empty until layoutFrame has run with a non-zero size.
        if (width == 0 || height == 0 || frame.isEmpty) return RectF(0f, 0f, 1f, 1f)
        return RectF(
            frame.left / width,
            frame.top / height,
            frame.right / width,
            frame.bottom / height,
        )
    }

    /**
     * Loops linearly from 0 to 1 every 1200 ms; it is started on attach and cancelled on detach,
     * so a detached view stops invalidating.
     */
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1200
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            pulsePhase = it.animatedValue as Float
            invalidate()
        }
    }

    /**
     * Values are not validated: more than four shots is capped to four dots, and if current is at
     * or past the dot count, every dot draws as done.
     */
    fun setProgress(current: Int, total: Int) {
        this.current = current
        this.total = total
        layoutDots()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutFrame()
    }

    private fun layoutFrame() {
        // Before the first measure the size is zero; onSizeChanged calls this again once a real
        // size arrives.
        if (width == 0 || height == 0) return
        val targetW = width * 0.88f
        val targetH = height * 0.62f
        // Height-to-width ratio of the frame, fitted into the target box.
        val ratio = if (portrait) 4f / 3f else 3f / 4f
        // Worked example, landscape in a 1000×2000 view: targetW 880 gives fh 660, which is within
        // targetH 1240, so the frame is 880×660 at (60, 670). Portrait in a 2000×1000 view:
        // 1760×2346.7 exceeds 620, so the height becomes 620 and the width 465.
        var fw = targetW
        var fh = fw * ratio
        if (fh > targetH) {
            fh = targetH
            fw = fh / ratio
        }
        val left = (width - fw) / 2f
        val top = (height - fh) / 2f
        frame.set(left, top, left + fw, top + fh)

        hole.reset()
        // The 16-pixel radius matches the one in drawRoundRect in onDraw, so the cut-out and the
        // border line up.
        hole.addRoundRect(frame, 16f, 16f, Path.Direction.CW)
        layoutDots()
    }

    private fun layoutDots() {
        dots.clear()
        if (frame.isEmpty) return
        val cx = frame.centerX()
        val cy = frame.centerY()
        val dx = frame.width() * 0.30f
        val dy = frame.height() * 0.30f
        // Center, left, right, top.
        val slots = listOf(
            PointF(cx, cy),
            PointF(cx - dx, cy),
            PointF(cx + dx, cy),
            PointF(cx, cy - dy),
        )
        // Example: total 3 gives the center, left and right slots; 0 or less gives one slot, and 6
        // gives four.
        dots.addAll(slots.take(total.coerceIn(1, slots.size)))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Save and restore keep the clip limited to the scrim, so the border and brackets are not
        // clipped by it.
        val save = canvas.save()
        // Both branches subtract the hole from the clip: clipOutPath is used from API 26 on, the
        // DIFFERENCE op before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(hole)
        } else {
            @Suppress("DEPRECATION")
            canvas.clipPath(hole, Region.Op.DIFFERENCE)
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), scrim)
        canvas.restoreToCount(save)

        canvas.drawRoundRect(frame, 16f, 16f, border)

        // Corner brackets.
        val len = frame.width() * 0.09f
        // Each array holds three points: the end of one leg, the corner itself, and the end of the
        // other leg. Each leg is 9% of the frame's width.
        val segments = listOf(
            floatArrayOf(frame.left, frame.top + len, frame.left, frame.top, frame.left + len, frame.top),
            floatArrayOf(frame.right - len, frame.top, frame.right, frame.top, frame.right, frame.top + len),
            floatArrayOf(frame.right, frame.bottom - len, frame.right, frame.bottom, frame.right - len, frame.bottom),
            floatArrayOf(frame.left + len, frame.bottom, frame.left, frame.bottom, frame.left, frame.bottom - len),
        )
        for (seg in segments) {
            val p = Path()
            p.moveTo(seg[0], seg[1]); p.lineTo(seg[2], seg[3]); p.lineTo(seg[4], seg[5])
            canvas.drawPath(p, corner)
        }

        // Progress dots — only meaningful once there's more than one shot.
        if (total > 1) drawDots(canvas)
    }

    private fun drawDots(canvas: Canvas) {
        val r = 9f * density
        dots.forEachIndexed { i, p ->
            when {
                i < current -> canvas.drawCircle(p.x, p.y, r, dotDone)
                i == current -> {
                    // A ring that breathes outward: "this one is next".
                    val extra = 10f * density * pulsePhase
                    // Example: at phase 0.5 the ring's radius is r plus 5 dp and its alpha is 127.
                    pulse.alpha = (255 * (1f - pulsePhase)).toInt().coerceIn(0, 255)
                    canvas.drawCircle(p.x, p.y, r + extra, pulse)
                    // The solid dot is drawn after the ring so it stays on top where the two
                    // overlap near phase 0.
                    canvas.drawCircle(p.x, p.y, r, dotCurrent)
                }
                else -> canvas.drawCircle(p.x, p.y, r, dotTodo)
            }
        }
    }

    private companion object {
        /** Violet accent for the corners and finished dots. */
        val ACCENT = Color.parseColor("#A78BFA")
    }
}
