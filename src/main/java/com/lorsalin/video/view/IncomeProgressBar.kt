/*
 * Draws a pill-shaped track across the whole view, then an accent-colored fill over it whose width
 * is width × progress / max, clamped to the view. Both setters only store their value and
 * invalidate, so all of the work happens in onDraw.
 */
package com.lorsalin.video.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.lorsalin.video.R

/** A flat rounded bar filled in proportion progress / max. */
class IncomeProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    private var max = 100f
    private var progress = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    fun setMaxProgress(max: Float) {
        this.max = max
        invalidate()
    }

    fun setProgress(progress: Int) {
        this.progress = progress
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val r = height / 2f
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        paint.color = Color.parseColor("#4DFFFFFF")
        canvas.drawRoundRect(rect, r, r, paint)
        // A max of zero or less draws only the track. For example, progress 30 with max 120 gives
        // 0.25, and progress 150 with max 100 clamps to 1.
        val fraction = if (max > 0f) (progress / max).coerceIn(0f, 1f) else 0f
        if (fraction <= 0f) return
        rect.right = width * fraction
        paint.color = ContextCompat.getColor(context, R.color.colorAccent)
        canvas.drawRoundRect(rect, r, r, paint)
    }
}
