/*
 * Custom view that draws a translucent full track ring and, over it, a round-capped arc for the
 * progress fraction.
 */
package com.lorsalin.video.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

/** A ring that fills clockwise from the top as [progress] goes from 0f to 1f. */
class CircleProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#66FFFFFF")
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = Color.WHITE
    }
    private val oval = RectF()

    /** Ring width in px. */
    var strokeWidth: Int = context.px(3f).toInt()
        set(value) {
            field = value
            invalidate()
        }

    var progress: Float = 0f
        set(value) {
            // Values outside 0..1 are clamped, so 1.5 draws a full ring.
            field = value.coerceIn(0f, 1f)
            invalidate()
        }

    fun setProgressColor(@ColorInt color: Int) {
        progressPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val half = strokeWidth / 2f
        // The oval is inset by half the stroke so the ring is not clipped: 100 px wide with a 6 px
        // stroke spans 3 to 97.
        oval.set(half, half, width - half, height - half)
        trackPaint.strokeWidth = strokeWidth.toFloat()
        progressPaint.strokeWidth = strokeWidth.toFloat()
        canvas.drawOval(oval, trackPaint)
        // -90 degrees is the top, and progress 0.25 sweeps 90 degrees to the right-hand side; at 0
        // only the track is drawn.
        if (progress > 0f) canvas.drawArc(oval, -90f, 360f * progress, false, progressPaint)
    }
}
