/*
 * Shows a reward popup that cannot be cancelled and offers two ways to claim. The main button
 * plays a rewarded ad and then requests a red-bag reward and a coin reward in parallel. The
 * only-red link claims a smaller red-bag amount directly, with no ad. Chained setters adjust the
 * layout, round, analytics extra and event posting before show(). Each successful claim credits
 * UserManager, can post GotRedAndCoinEvent, reports a Result through the callback and dismisses
 * the dialog. A click counter kept in AppPrefs sends repeat users of the only-red link to the ad
 * path.
 */
package com.lorsalin.video.dialog

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import analytics.Analytics
import com.lorsalin.video.App
import com.lorsalin.video.R
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseDialog
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.RewardAdListener
import com.lorsalin.video.common.isFastClick
import com.lorsalin.video.common.requestReward
import com.lorsalin.video.common.startBreathing
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.DialogRewardBinding
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.flowbus.FlowBus.post
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitData
import com.lorsalin.video.net.toJsonBody
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.utils.AppUtils
import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import reward.RewardProto

/**
 * redAmount is shown on screen and sent as baseAmount in both ad-path requests. onlyRedAmount
 * appears in the link text and is sent as amount on the no-ad path. coinAmount is only displayed.
 * Callback failures carry IOException messages "no_ad", "no_reward" or "close", or no message when
 * the only-red request fails.
 */
class RewardDialog(
    context: Context,
    private val taskCode: String,
    private val redAmount: Long,
    private val onlyRedAmount: Long,
    private val coinAmount: Long,
    private val callback: ((Result<AppReward>) -> Unit)? = null
) : BaseDialog(context) {
    private val binding = DialogRewardBinding.inflate(LayoutInflater.from(context))

    /**
     * Set when the only-red link has been used too often. It suppresses the main-button click
     * analytics and, after a successful ad reward, resets the stored click counter.
     */
    private var forceMainBtn = false
    private var extra: Any? = null
    /**
     * Runs each time the ad reports that it is showing.
     */
    private var onAdShown: (() -> Unit)? = null
    /**
     * Sent as round in every reward request. It stays 0 unless setRound is called.
     */
    private var round = 0
    /**
     * When false, rewards are still credited and passed to the callback, but GotRedAndCoinEvent is
     * not posted.
     */
    private var notifyEvent = true

    init {
        setContentView(binding.root)


        with(binding) {
            redBagValue.text = "+$redAmount"
            coinValue.text = "+$coinAmount"
            // Starts in the ad-first layout, with the close button hidden. Since back presses and
            // outside touches are also disabled, the main button and the only-red link are the
            // only ways out until setMainLayout shows close.
            mainBtn.setText(R.string.home_reward_dialog_hot_btn_text)
            coinTip.isVisible = true
            close.isVisible = false
            onlyRedBag.isVisible = true
            onlyRedBag.text = context.getString(R.string.reward_dialog_btn_only_red_format, onlyRedAmount)
            onlyRedBag.paintFlags = Paint.UNDERLINE_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG

            // The brand colour is applied to characters 0–1 and 6–7 (the span end is exclusive).
            // Every localized string must therefore be at least 8 characters long, or setSpan
            // throws.
            val desc = SpannableString(context.getString(R.string.home_reward_dialog_hot_desc_text))
            desc.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.brand)), 0, 2, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            desc.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.brand)), 6, 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            coinTip.text = desc
            mainBtn.startBreathing()

            mainBtn.setOnClickListener { v ->
                if (!v.isFastClick()) {
                    // A click made by performClick from the only-red limit is not logged as a
                    // voluntary main-button click.
                    if (!forceMainBtn) {
                        when (taskCode) {
                            "VC0002", "DVR0001" -> Analytics.onEvent("circle_red_dialog_click_all")
                            "DVQ0001" -> Analytics.onEvent("qa_reward_dialog_click_all")
                            "DVT0001" -> if (App.instance.isBackground()) {
                                Analytics.onEvent("get_reward_dialog_click_out")
                            } else {
                                // The string template uses extra as set by setExtra. If it was
                                // never set, the event name ends in "null".
                                Analytics.onEvent("po_reward_now_click_${extra}")
                            }

                            else -> Analytics.onEvent("get_reward_dialog_all")
                        }
                    }
                    (context as? FragmentActivity)?.let {
                        AdHelper.showRewardAd(it, object : RewardAdListener() {
                            override fun onAdShow(adId: String) {
                                super.onAdShow(adId)
                                onAdShown?.invoke()
                            }

                            override fun onAdError(error: String) {
                                super.onAdError(error)
                                // The callback gets its failure before dismiss, and the toast then
                                // tells the user that no ad was available.
                                callback?.invoke(Result.failure(IOException("no_ad")))
                                dismiss()
                                showToast(R.string.msg_no_ad)
                            }

                            override fun onRewardedVideo(adId: String, rewarded: Boolean, tid: String) {
                                super.onRewardedVideo(adId, rewarded, tid)
                                // 异步发实际个人金币
                                dialogScope().launch {
                                    // The red-bag request and the coin request start concurrently
                                    // inside dialogScope, so neither waits for the other.
                                    val redDeferred = async {
                                        apiService().receiveReward(
                                            toJsonBody(
                                                mapOf(
                                                    "taskCode" to taskCode,
                                                    "rewardType" to 3,
                                                    "adid" to getAdId(),
                                                    "baseAmount" to redAmount,
                                                    "tid" to tid,
                                                    "round" to round
                                                )
                                            )
                                        ).awaitData()
                                    }
                                    val coinDeferred = async {
                                        // type 4 and the timing fields come from the ad listener's
                                        // getters. duration is end minus start as those getters
                                        // return them.
                                        RewardProto.CoinRequest().apply {
                                            this.taskCode = this@RewardDialog.taskCode
                                            this.adId = getAdId()
                                            this.tid = tid
                                            this.startTime = getStartTime()
                                            this.endTime = getEndTime()
                                            this.duration = getEndTime() - getStartTime()
                                            this.type = 4
                                            this.baseAmount = redAmount
                                            this.round = this@RewardDialog.round
                                        }.let { request -> requestReward(request) }
                                    }

                                    // Both results are awaited before anything is credited. A
                                    // missing result counts as 0. For example, coin null and cash
                                    // 50 gives red 50, coin 0, and a successful AppReward(50, 0).
                                    val coinResult = coinDeferred.await()
                                    val coin = coinResult?.coin ?: 0L
                                    val reward = redDeferred.await()
                                    val red = reward?.cash ?: 0L
                                    // It is a failure only when both requests returned null. A
                                    // single success is enough to credit and report.
                                    if (coinResult == null && reward == null) {
                                        callback?.invoke(Result.failure(IOException("no_reward")))
                                        showToast(R.string.msg_net_err)
                                    } else {
                                        EventReporter.report(coin)
                                        UserManager.addRedBag(red)
                                        UserManager.addCoin(coin)
                                        if (notifyEvent) {
                                            post(GotRedAndCoinEvent, AppReward(red, coin))
                                        }
                                        // The only-red counter goes back to 0 only after a forced
                                        // ad reward has actually been granted, so the link works
                                        // again afterwards.
                                        if (forceMainBtn) {
                                            forceMainBtn = false
                                            AppPrefs.putInt("action_only_red_click_count", 0)
                                        }

                                        when (taskCode) {
                                            "VC0002", "DVR0001" -> Analytics.onEvent("circle_red_all_get_success")
                                            "DVQ0001" -> Analytics.onEvent("qa_reward_receive_succ")
                                        }
                                        callback?.invoke(Result.success(AppReward(red, coin)))
                                    }
                                }
                                // dismiss runs right after the coroutine is launched, without
                                // waiting for either request to finish.
                                dismiss()
                            }
                        })
                    }
                }
            }

            close.setOnClickListener {
                // Only DVT0001 logs a close event, split by whether the app is in the background.
                if (taskCode == "DVT0001") {
                    if (App.instance.isBackground()) {
                        Analytics.onEvent("get_reward_dialog_close_out")
                    } else {
                        Analytics.onEvent("po_reward_close_click")
                    }
                }
                callback?.invoke(Result.failure(IOException("close")))
                dismiss()
            }

            onlyRedBag.setOnClickListener { v ->
                if (v.isFastClick()) return@setOnClickListener

                when (taskCode) {
                    "VC0002", "DVR0001" -> Analytics.onEvent("circle_red_dialog_click_only")
                    "DVQ0001" -> Analytics.onEvent("qa_reward_dialog_click_only")
                    else -> Analytics.onEvent("get_reward_dialog_only")
                }
                // The counter persists across dialogs. If the stored value is 3, count becomes 4,
                // which exceeds 3. So from the fourth use on, the click is redirected to the ad
                // path instead of paying onlyRedAmount.
                val count = AppPrefs.getInt("action_only_red_click_count") + 1
                AppPrefs.putInt("action_only_red_click_count", count)
                if (count > 3) {
                    forceMainBtn = true
                    mainBtn.performClick()
                } else {
                    // The link is disabled so that a second tap cannot send a duplicate claim
                    // while the request is pending. It is not re-enabled, because the dialog is
                    // dismissed when the request finishes.
                    onlyRedBag.isEnabled = false
                    dialogScope().launch {
                        val reward: AppReward? = apiService().receiveReward(
                            toJsonBody(
                                mapOf(
                                    "taskCode" to taskCode,
                                    "rewardType" to 3,
                                    "amount" to onlyRedAmount,
                                    "round" to round
                                )
                            )
                        ).awaitData()

                        // The credited amount is reward.cash from the server response, not
                        // onlyRedAmount.
                        if (reward != null) {
                            UserManager.addRedBag(reward.cash)
                            if (notifyEvent) {
                                post(GotRedAndCoinEvent, reward)
                            }
                            callback?.invoke(Result.success(reward))
                        } else {
                            callback?.invoke(Result.failure(IOException()))
                            showToast(R.string.msg_net_err)
                        }
                        dismiss()
                    }
                }
            }

            // Back presses and outside touches cannot dismiss the dialog, so every exit goes
            // through a listener that invokes the callback.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            window?.run {
                // A ColorDrawable with no colour is transparent, so the full-screen window shows
                // only the layout's own content.
                setBackgroundDrawable(ColorDrawable())
                setGravity(Gravity.CENTER)
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            setOnShowListener {
                AppUtils.getInstance().onDialogShown()
            }
        }
    }

    /**
     * Returns the dialog for chaining, like every setter below.
     */
    fun setOnAdShown(showed: (() -> Unit)?): RewardDialog {
        this.onAdShown = showed
        return this
    }

    fun setTitleRes(@StringRes titleRes: Int): RewardDialog {
        binding.title.setText(titleRes)
        return this
    }

    /**
     * Switches to the plain layout: the close button is shown and the only-red link is hidden.
     * coinTip shows only when the argument is exactly true, so null hides it. A null btnTxt falls
     * back to the watch-video text.
     */
    fun setMainLayout(@StringRes btnTxt: Int? = null, coinTip: Boolean? = false): RewardDialog {
        with(binding) {
            mainBtn.setText(btnTxt ?: R.string.reward_dialog_btn_watch_video)
            close.isVisible = true
            this.coinTip.isVisible = coinTip == true
            onlyRedBag.isVisible = false
        }
        return this
    }

    /**
     * A null descRes hides the description view rather than clearing its text.
     */
    fun setDesc(@StringRes descRes: Int?): RewardDialog {
        if (descRes != null) {
            binding.desc.setText(descRes)
            binding.desc.isVisible = true
        } else {
            binding.desc.isVisible = false
        }
        return this
    }

    fun setRound(round: Int): RewardDialog {
        this.round = round
        return this
    }

    /**
     * Only read when the DVT0001 main button is clicked while the app is in the foreground.
     */
    fun setExtra(param: Any): RewardDialog {
        this.extra = param
        return this
    }

    fun setNotifyEvent(notify: Boolean): RewardDialog {
        this.notifyEvent = notify
        return this
    }

    /**
     * The show analytics event fires after super.show(). For DVT0001 it depends on whether the app
     * is in the background at that moment.
     */
    override fun show() {
        super.show()
        when (taskCode) {
            "VC0002", "DVR0001" -> Analytics.onEvent("circle_red_dialog_show")
            "DVQ0001" -> Analytics.onEvent("qa_reward_dialog_show")
            "DVT0001" -> if (App.instance.isBackground()) {
                Analytics.onEvent("get_reward_dialog_show_out")
            } else
                Analytics.onEvent("po_reward_dialog_show")

            else -> Analytics.onEvent("get_reward_dialog_show")
        }
    }
}
