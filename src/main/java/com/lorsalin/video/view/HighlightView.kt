/*
 * Overlay that dims everything except a rounded cut-out over a target view and handles taps
 * against that cut-out. The cut-out is recomputed from the target's window position on each draw,
 * and touches are tested against the rectangle from the last draw.
 */
package com.lorsalin.video.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * dp to px: 8 dp at density 2.75 gives 22 px.
 */
internal fun Context.px(dp: Float) = dp * resources.displayMetrics.density

/**
 * A dimmed overlay with a rounded hole over a target view. A tap inside the hole runs the
 * callback; any tap also goes to the view's own click listener, or to the parent when it has none.
 */
open class HighlightView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#B3000000") }
    /**
     * Even-odd fill leaves unpainted the region that lies inside both the outer rectangle and the
     * hole, which makes the hole.
     */
    private val path = Path().apply { fillType = Path.FillType.EVEN_ODD }
    private val hole = RectF()
    private var target: View? = null
    private var radius = 0f
    private var onHoleClick: (() -> Unit)? = null

    /** [radius] is the hole's corner radius in dp. */
    fun highlight(target: View, radius: Float, onClick: (() -> Unit)?) {
        this.target = target
        this.radius = context.px(radius)
        onHoleClick = onClick
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val t = target
        hole.setEmpty()
        // A missing or detached target leaves the hole empty, so the whole view is dimmed.
        if (t != null && t.isAttachedToWindow) {
            val a = IntArray(2).also { t.getLocationInWindow(it) }
            val b = IntArray(2).also { getLocationInWindow(it) }
            val x = (a[0] - b[0]).toFloat()
            val y = (a[1] - b[1]).toFloat()
            hole.set(x, y, x + t.width, y + t.height)
        }
        path.reset()
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        if (!hole.isEmpty) path.addRoundRect(hole, radius, radius, Path.Direction.CW)
        canvas.drawPath(path, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val cb = onHoleClick
        // With no callback and not clickable, touches fall through to views beneath.
        if (cb == null && !isClickable) return false
        if (event.action == MotionEvent.ACTION_UP) {
            if (cb != null && hole.contains(event.x, event.y)) cb()
            performClick()
        }
        // All other touches are consumed, so nothing beneath the overlay receives them.
        return true
    }
}
