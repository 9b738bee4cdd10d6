/*
 * Builds a vertical column of a square mark over a caption, and setData fills both from one
 * AppTask. The mark's activated and selected states let the shared background drawable show
 * completed and unavailable stages.
 */
package com.lorsalin.video.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import com.lorsalin.video.R
import com.lorsalin.video.entity.AppTask

/**
 * One stage of the reading task: a 30dp mark with the stage's reward over its exp target.
 * The task is kept as the view's tag for the click handler.
 */
class ReadTaskView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val mark = TextView(context).apply {
        gravity = Gravity.CENTER
        textSize = 10f
        setTextColor(Color.parseColor("#FF333333"))
        setBackgroundResource(R.drawable.bg_reward_state)
    }
    private val label = TextView(context).apply {
        textSize = 11f
        setTextColor(Color.parseColor("#FF666666"))
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val size = context.px(30f).toInt()
        addView(mark, LayoutParams(size, size))
        addView(label, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }

    fun setData(task: AppTask) {
        tag = task
        mark.isActivated = task.isCompleted
        mark.isSelected = !task.isAvailable
        // Shows the first reward's amount, or +0 when the reward list is empty.
        mark.text = "+${task.rewardList.firstOrNull()?.amount ?: 0}"
        // A blank title falls back to the task's limit, so the caption always has text.
        label.text = task.title.ifBlank { task.limit.toString() }
    }
}
