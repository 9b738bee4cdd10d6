/*
 * Full-screen dialog announcing a coin reward with its approximate yuan value. Close and OK each
 * log their own analytics event and dismiss. The breathing "more" button logs an event and passes
 * this dialog to the moreClick callback. A launched collector of TaskManager.dvgTask shows that
 * button only while the value is non-null. show() logs a show event, and the show listener
 * notifies AppUtils.
 */
package com.lorsalin.video.dialog

import analytics.Analytics
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.core.view.isVisible
import androidx.lifecycle.asFlow
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.startBreathing
import com.lorsalin.video.common.coinToYuan
import com.lorsalin.video.databinding.DialogGetRewardBinding
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.utils.AppUtils

class GetCoinRewardDialog(
    context: Context,
    coin: Long,
    moreClick: (GetCoinRewardDialog) -> Unit
) :
    BaseDialog(context) {

    init {
        val binding = DialogGetRewardBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)

        binding.close.setOnClickListener { onCloseClick() }
        binding.okBtn.setOnClickListener { onOkClick() }
        binding.moreBtn.apply {
            startBreathing()
            setOnClickListener {
                Analytics.onEvent("get_cash_gold_click")
                moreClick(this@GetCoinRewardDialog)
            }
        }

        launch {
            TaskManager.dvgTask.asFlow().collect { binding.moreBtn.isVisible = it != null }
        }

        binding.value.text = "+$coin"
        // Coin is raised to at least 100 before conversion, so coin 30 shows the yuan value of
        // 100.
        binding.yuan.text = "约${coinToYuan(coin.coerceAtLeast(100))}元"
        window?.apply {
            setBackgroundDrawable(ColorDrawable())
            setGravity(Gravity.CENTER)
            setLayout(MATCH_PARENT, MATCH_PARENT)
        }
        setOnShowListener {
            AppUtils.getInstance().onDialogShown()
        }
    }

    private fun onCloseClick() {
        Analytics.onEvent("get_cash_close_click")
        dismiss()
    }

    private fun onOkClick() {
        Analytics.onEvent("get_cash_accept_click")
        dismiss()
    }

    override fun show() {
        Analytics.onEvent("get_cash_dialog_show")
        super.show()
    }
}
