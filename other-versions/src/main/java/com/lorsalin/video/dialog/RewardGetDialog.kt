/*
 * Shows the red-bag and coin amounts a task just paid out, and offers three ways out: collect,
 * close, or watch another rewarded ad for more. Collect and close post a GotRedAndCoinEvent and
 * dismiss. The continue path opens a rewarded ad: onAdShow fetches a base amount, then
 * onRewardedVideo sends a red request and a coin request at the same time, posts a success event
 * once the host is resumed, reports the result to the callback and dismisses. However the dialog
 * ends, the dismiss listener writes the constructor amounts into UserManager.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.asFlow
import androidx.lifecycle.withResumed
import com.lorsalin.video.R
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.AdCallback
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.RewardRequester
import com.lorsalin.video.common.ViewUtils
import com.lorsalin.video.databinding.DialogGetHappyRewardBinding
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.flowbus.RewardSuccessDialogShowEvent
import com.lorsalin.video.net.StatsReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.await
import com.lorsalin.video.net.toJsonBody
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.utils.LoadingManager
import analytics.Analytics.onEvent
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import reward.request.RewardRequest
import util.AmountUtils

/**
 * The callback is invoked only from the continue-ad path: true when at least one of the two reward
 * requests returns non-null, otherwise false.
 */
class RewardGetDialog(
    context: Context,
    private val taskCode: String,
    private val redAmount: Long,
    private val coinAmount: Long,
    private val callback: ((Boolean) -> Unit)? = null,
) : BaseDialog(context) {
    private val mBinding = DialogGetHappyRewardBinding.inflate(LayoutInflater.from(context))

    init {
        setContentView(mBinding.root)

        // An amount of zero or less hides its views, but their text is still set, e.g. "+0".
        mBinding.redBag.isVisible = redAmount > 0
        mBinding.redBagValue.isVisible = redAmount > 0
        mBinding.redBagValue.text = "+$redAmount"

        mBinding.coin.isVisible = coinAmount > 0
        mBinding.coinValue.isVisible = coinAmount > 0
        mBinding.coinTag.isVisible = coinAmount > 0
        mBinding.coinValue.text = "+$coinAmount"
        mBinding.coinTag.text = "≈${
            ViewUtils.formatAmount(AmountUtils.toYuan(coinAmount, 100L)) 
        }元"

        // 继续赚点收益
        mBinding.continueBtn.setOnClickListener {
            // The fast-click guard keeps a double tap from opening two rewarded ads.
            if (ViewUtils.isFastClick(it)) return@setOnClickListener
            // Task codes other than these three log no click event.
            when (taskCode) {
                "DVT0001" -> {
                    onEvent("con_dialog_more_click")
                }
                "DVR0001", "VC0002" -> {
                    onEvent("d_2_con_click")
                }
            }
            // The ad is only shown when the context is a FragmentActivity; for any other context
            // the click only logs analytics.
            if (context is FragmentActivity) {
                AdHelper.showRewardAd(context, object : AdCallback() {
                    // Set asynchronously in onAdShow, so it stays null until that request
                    // finishes, and both reward requests then fall back to redAmount.
                    var baseAmount: Long? = null

                    override fun onRewardFailed(adType: String?) {
                        super.onRewardFailed(adType)
                        // A failed reward dismisses the dialog without invoking the callback.
                        dismiss()
                        ViewUtils.showToast(R.string.the_video_not_finished)
                    }

                    override fun onAdShow(
                        adType: String?,
                        placement: String?,
                        extra1: String?,
                        extra2: String?
                    ) {
                        super.onAdShow(adType, placement, extra1, extra2)
                        scope.launch {
                            // Missing ad config is sent as empty strings; a null response or a
                            // null maxAmount falls back to the dialog's redAmount.
                            baseAmount = with(apiService()) {
                                AdHelper.config().let {
                                    maxReward("DVR0001", it?.adId ?: "", it?.tid?.toInt()?.toString() ?: "")
                                }.await()?.maxAmount
                            } ?: redAmount
                        }
                    }

                    override fun onRewardedVideo(adType: String?, rewarded: Boolean, tid: String?) {
                        super.onRewardedVideo(adType, rewarded, tid)
                        scope.launch {
                            // The two requests run concurrently. Red goes through postReward with
                            // rewardType 3, coin through RewardRequester with rewardType 4. adId,
                            // playStart and playEnd come from the AdCallback.
                            val red = async {
                                with(apiService()) {
                                    postReward(mapOf(
                                        "taskCode" to "DVR0001",
                                        "rewardType" to 3,
                                        "adid" to adId,
                                        "baseAmount" to (baseAmount ?: redAmount),
                                        "tid" to tid
                                    ).toJsonBody())
                                }.await()
                            }
                            val coin = async {
                                val req = RewardRequest()
                                req.taskCode = "DVR0001"
                                req.adId = adId
                                req.tid = tid
                                req.playStart = playStart
                                req.playEnd = playEnd
                                req.duration = playEnd - playStart
                                req.rewardType = 4
                                req.baseAmount = baseAmount ?: redAmount
                                RewardRequester.request(req)
                            }
                            // These locals shadow the constructor amounts. Only they reach the
                            // success event; onDialogDismissed still writes the constructor
                            // values.
                            val coinAmount = coin.await()?.coinAmount ?: 0L
                            val red1 = red.await()
                            val redAmount = red1?.redAmount ?: 0L
                            // Calling await on a finished Deferred again returns the cached
                            // result. Either response counts as success: for example, coin null
                            // and red returned gives a success event with coinAmount 0.
                            if (coin.await() != null || red1 != null) {
                                TaskManager.setBusy(false)
                                StatsReporter.report(coinAmount)

                                // withResumed delays the 300 ms-delayed success event until the
                                // host is resumed again, for example after the ad screen closes.
                                // The cast holds because the context was already checked to be a
                                // FragmentActivity.
                                scope.launch {
                                    (context as LifecycleOwner).lifecycle.withResumed {
                                        FlowBus.post(RewardSuccessDialogShowEvent, AppReward(redAmount, coinAmount), delay = 300)
                                    }
                                }
                                callback?.invoke(true)
                            } else {
                                callback?.invoke(false)
                                ViewUtils.showToast(R.string.device_error)
                            }
                            // Runs after success and failure alike, which triggers
                            // onDialogDismissed.
                            dismiss()
                        }
                    }
                })
            }
        }

        mBinding.allBtn.setOnClickListener {
            onAllClick(it)
        }

        mBinding.close.setOnClickListener {
            onCloseClick(it)
        }

        // 对话框设置
        setCancelable(false)
        // With back and outside taps disabled, the dialog closes only through the buttons or the
        // ad flow.
        setCanceledOnTouchOutside(false)
        window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable())
            window.setGravity(Gravity.CENTER)
            // -1 is MATCH_PARENT, so the transparent window fills the screen and the layout
            // centres its own content.
            window.setLayout(-1, -1)
        }

        // 监听对话框显示和消失
        setOnShowListener { onDialogShown(it) }
        setOnDismissListener { onDialogDismissed(it) }

        // 监听任务变化
        if (!isContinueTask()) {
            // For tasks other than DVT0001, the continue button follows the current task while the
            // dialog is shown. For DVT0001 it keeps the layout's default visibility.
            launchWhenShown {
                TaskManager.taskFlow().asFlow().collect {
                    updateContinueButton(it)
                }
            }
        }
    }

    /**
     * This differs from onCloseClick only in the analytics event name.
     */
    private fun onAllClick(view: View) {
        postRewardEvent()
        when (taskCode) {
            "DVT0001" -> onEvent("con_dialog_click")
            else -> onEvent("d_2_click")
        }
        dismiss()
    }

    private fun onCloseClick(view: View) {
        postRewardEvent()
        when (taskCode) {
            "DVT0001" -> onEvent("con_dialog_close")
            else -> onEvent("d_2_close")
        }
        dismiss()
    }

    /**
     * Clears any global loading indicator left from the request that opened the dialog.
     */
    private fun onDialogShown(di: DialogInterface) {
        LoadingManager.get().dismiss()
    }

    /**
     * Runs on every dismiss path and stores the amounts passed in, not the ones earned from the
     * continue ad.
     */
    private fun onDialogDismissed(di: DialogInterface) {
        UserManager.coinAmount = coinAmount
        UserManager.redAmount = redAmount
    }

    private fun isContinueTask() = taskCode == "DVT0001"

    /**
     * Posted only from the collect and close paths; the continue path posts
     * RewardSuccessDialogShowEvent instead.
     */
    private fun postRewardEvent() {
        FlowBus.post(GotRedAndCoinEvent, AppReward().also {
            it.redAmount = redAmount
            it.coinAmount = coinAmount
        })
    }

    /**
     * A non-null task shows the continue button with a pulse animation; null hides it.
     */
    private fun updateContinueButton(task: AppTask?) {
        if (task != null) {
            mBinding.continueBtn.isVisible = true
            ViewUtils.pulse(mBinding.continueBtn)
        } else {
            mBinding.continueBtn.isVisible = false
        }
    }

    /**
     * The show event is logged after super.show(), so it is recorded only once the show call has
     * returned.
     */
    override fun show() {
        super.show()
        when (taskCode) {
            "DVT0001" -> onEvent("con_dialog_show")
            "DVR0001", "VC0002" -> onEvent("d_2_show")
        }
    }
}
