/*
 * Stacks an amount line over a status caption on the shared reward background. setStatus maps a
 * status code onto the view's activated and selected states and onto both texts.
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

/**
 * One hourly reward slot. status: 0 done and unclaimed, 1 claimed, 2 needs a video, 6 double
 * reward offered. A claimed slot shows what was really credited and the next slot's amount.
 */
class RewardItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val amount = TextView(context).apply {
        textSize = 16f
        setTextColor(Color.parseColor("#FF333333"))
    }
    private val label = TextView(context).apply {
        textSize = 11f
        setTextColor(Color.parseColor("#FF666666"))
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val p = context.px(8f).toInt()
        setPadding(p, p, p, p)
        setBackgroundResource(R.drawable.bg_reward_state)
        addView(amount, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        addView(label, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    }

    fun setStatus(status: Int, showAmount: Long, realAmount: Long, nextReward: Long) {
        // Activated marks the two claimable codes, 0 and 6, and selected marks the claimed code 1.
        // Any other code leaves both off.
        isActivated = status == 0 || status == 6
        isSelected = status == 1
        amount.text = "+${if (status == 1) realAmount else showAmount}"
        label.text = when (status) {
            0 -> "可领取"
            // A nextReward of zero or less drops the next-slot part. For example, nextReward 50
            // appends +50 after the claimed label.
            1 -> if (nextReward > 0) "已领取 下个+$nextReward" else "已领取"
            6 -> "领双倍"
            else -> "看视频领"
        }
    }
}
