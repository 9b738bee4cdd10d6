/*
 * Builds a bottom-bar tab as a frame holding a full-size label, with a badge image and a red count
 * dot pinned to its top end corner. select and unselect only restyle the label and set the view's
 * selected state, and init calls unselect so a new tab starts unselected. The badge and dot stay
 * hidden until setBadge, or setDot with a positive count, shows them.
 */
package com.lorsalin.video.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.lorsalin.video.R

/** One tab of the bottom bar: label, optional badge image and a red dot with a count. */
class TabView(context: Context) : FrameLayout(context) {

    private val label = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        gravity = Gravity.CENTER
    }
    private val badge = ImageView(context).apply { visibility = View.GONE }
    private val dot = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        gravity = Gravity.CENTER
        minWidth = context.px(16f).toInt()
        background = GradientDrawable().apply {
            cornerRadius = context.px(8f)
            setColor(Color.parseColor("#FFFF3B30"))
        }
        visibility = View.GONE
    }

    init {
        addView(label, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Badge and dot each get a copy of these params, so both sit in the same corner, 4dp down
        // and 12dp in from the end.
        val corner = LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            topMargin = context.px(4f).toInt()
            marginEnd = context.px(12f).toInt()
        }
        addView(badge, LayoutParams(corner))
        addView(dot, LayoutParams(corner))
        unselect()
    }

    fun setDataSource(@StringRes text: Int) {
        label.setText(text)
    }

    fun setBadge(@DrawableRes res: Int) {
        badge.setImageResource(res)
        badge.visibility = View.VISIBLE
    }

    /** Count of tasks waiting; 0 or less hides the dot. */
    fun setDot(count: Int) {
        dot.text = count.toString()
        // The text is set even when the dot is hidden. For example, a count of 3 shows the dot
        // reading 3, while 0 or -1 hides it.
        dot.visibility = if (count > 0) View.VISIBLE else View.GONE
    }

    fun select() {
        isSelected = true
        label.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        // Fake bold is a paint flag rather than a text property, so the label is invalidated by
        // hand to redraw with it.
        label.paint.isFakeBoldText = true
        label.invalidate()
    }

    fun unselect() {
        isSelected = false
        label.setTextColor(Color.parseColor("#FF757575"))
        label.paint.isFakeBoldText = false
        label.invalidate()
    }
}
