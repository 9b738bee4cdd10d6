/*
 * Centered dialog showing a red-bag amount, a coin amount with an approximate yuan value, and
 * optionally a countdown row. On creation it inflates the cash-reward layout and binds the
 * countdown views found in that same root. It wires both buttons to dismiss, and launches
 * collection of the shared countdown tick flow into a collector bound to this dialog. show()
 * records an analytics event before showing.
 */
package com.lorsalin.video.dialog

import analytics.Analytics
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.CountDownHelper
import com.lorsalin.video.common.coinToYuan
import com.lorsalin.video.databinding.LayoutCashRewardDialogBinding
import com.lorsalin.video.databinding.LayoutDialogCountDownBinding

class CurrentCircleRewardDialog(context: Context, redBag: Long, coin: Long, visible: Boolean) :
    BaseDialog(context) {
    private val binding = LayoutCashRewardDialogBinding.inflate(LayoutInflater.from(context))
    /**
     * Bound to the same root, so these views must exist inside the cash-reward layout.
     */
    internal val countDownBinding = LayoutDialogCountDownBinding.bind(binding.root)

    init {
        setContentView(binding.root)

        binding.close.setOnClickListener { onCloseClick() }
        binding.bothBtn.setOnClickListener { onBothClick() }
        binding.redBagValue.text = "+$redBag"
        binding.coinValue.text = "+$coin"
        // Coin below 100 shows a fixed 0.01 instead of converting, e.g. coin 50 shows ≈¥0.01.
        binding.moreTag.text = "≈¥${if (coin >= 100) coinToYuan(coin) else 0.01}"
        listOf(
            countDownBinding.countDown,
            countDownBinding.countDownTips,
            countDownBinding.nextTips
        ).forEach { it.visibility = if (visible) View.VISIBLE else View.GONE }
        // Resets the countdown and zeroes its time before any tick arrives.
        countDownBinding.countDown.also {
            it.reset()
            it.time = 0
        }

        window?.apply {
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
            setLayout(dialogWidth(), WRAP_CONTENT)
        }
        launch {
            CountDownHelper.tickFlow.collect(
                CurrentCircleRewardCollector(this@CurrentCircleRewardDialog)
            )
        }
    }

    private fun onCloseClick() {
        dismiss()
    }

    private fun onBothClick() {
        Analytics.onEvent("po_get_done_dia_click")
        dismiss()
    }

    override fun show() {
        Analytics.onEvent("po_get_done_dia_show")
        super.show()
    }

}
