/*
 * Drives a floating circular progress badge that fills from CountDownManager ticks and pays out
 * rewards. Each tick adds tick/circleDuration to the ring. When the ring is full, the first two
 * fills each request a small coin reward and play a one-shot Lottie animation. The third fill
 * switches to a looping "full" animation that waits for a click or an optional auto-trigger, which
 * fetches amounts, shows RewardDialog once the activity is resumed and, on success, resets the
 * cycle and hands the reward to rewardCallback. The count, saved progress and in-progress flag
 * live in the companion object, so every instance shares them and they survive dismissing and
 * re-showing; onShow registers the tick listener and onDismiss removes it.
 */
package com.lorsalin.video.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.withResumed

import com.lorsalin.video.CountDownManager
import com.lorsalin.video.R
import com.lorsalin.video.getMainHandler
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.dp
import com.lorsalin.video.common.hide
import com.lorsalin.video.common.show
import com.lorsalin.video.common.runAfterActivityResume
import com.lorsalin.video.common.showToast
import com.lorsalin.video.databinding.LayoutVideoCircleBinding
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitData
import com.lorsalin.video.net.toJsonBody
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.utils.AppUtils
import com.lorsalin.video.utils.LogUtils
import com.lorsalin.video.utils.SpanUtils

import floatwindow.BaseFloatView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * autoStart is the default for whether a full ring arms the auto-trigger timer; rewardCallback
 * receives the reward after a successful dialog.
 */
class CircleFloatView(
    context: Context,
    private val autoStart: Boolean = true,
    private var rewardCallback: ((AppReward?) -> Unit)? = null,
) : BaseFloatView(context), CountDownManager.OnTickListener {
    private val mBinding = LayoutVideoCircleBinding.inflate(LayoutInflater.from(context))

    /**
     * Both are created only inside showGuide and stay null when the guide is skipped, hence the
     * safe calls everywhere.
     */
    private var guideView: TextView? = null
    private var arrowView: ImageView? = null

    /**
     * Denominator for ring progress per tick; the 3600 initializer is always replaced at the end
     * of init by a value from AppPrefs.
     */
    private var circleDuration: Long = 3600L

    /**
     * Delay before timeoutRunnable fires after a full ring is shown with hasHint true.
     */
    private val hideDelayMillis = 5000L

    /**
     * Fills per cycle: MAX_COUNT - 1 small rewards, then one full ring.
     */
    private val MAX_COUNT = 3
    private val timeoutRunnable = Runnable { onAutoHideTimeout() }

    // 宿主为 FragmentActivity 时使用其生命周期作用域，否则新建主线程作用域
    private val coroutineScope: CoroutineScope
        get() {
            // With a FragmentActivity, launched work is cancelled when that activity is destroyed;
            // any other host gets a fresh MainScope on every access.
            return if (mContext is FragmentActivity) {
                mContext.lifecycleScope
            } else {
                MainScope()
            }
        }

    init {
        setContentView(mBinding.root)

        mBinding.progress.setProgressColor(Color.parseColor("#FFD890"))
        mBinding.progress.strokeWidth = dp(3F).toInt()
        setEdgeMargin(dp(5F).toInt())

        setLayoutParamsCallback(object : BaseFloatView.LayoutParamsCallback() {
            // Guide and arrow are laid out around the progress ring, so they are hidden whenever
            // the window's layout params change.
            override fun onLayoutParamsChanged(params: WindowManager.LayoutParams) {
                guideView?.hide()
                arrowView?.hide()
            }
        }.apply { attach(this@CircleFloatView) })

        updateStatusText()

        mBinding.root.setOnClickListener {
            // The ring only opens the reward once circleCount reaches MAX_COUNT; before that a
            // toast states the requirement.
            if (circleCount < MAX_COUNT) {
                showToast(
                    mContext.getString(
                        R.string.full_click_tip,
                        MAX_COUNT
                    )
                )
                return@setOnClickListener
            }
            // 取消自动触发的任务
            getMainHandler().removeCallbacks(timeoutRunnable)

            LogUtils.d("onFullCircleClicked")
            onFullCircleClicked()
        }

        circleDuration = if (AppPrefs.useFastCircle()) AppPrefs.fastCircleDuration() else AppPrefs.normalCircleDuration()
    }

    companion object {
        /**
         * Shared by all instances: circleCount counts fills in the current cycle and can exceed
         * MAX_COUNT, savedProgress restores the ring in onShow, and rewardInProgress makes
         * onCountTick return early while a reward runs.
         */
        private var circleCount = 0
        private var savedProgress = 0f
        private var rewardInProgress = false
    }

    private fun onAutoHideTimeout() {
        // The reward opens only if the remote switch for this reward is on and the host activity
        // has window focus; otherwise nothing happens and the ring waits for a click.
        if (AdHelper.getSwitchConfig()
                ?.isOpen(mContext.resources.getString(R.string.reward_full_circle)) == true
        ) {
            if ((mContext as? Activity)?.hasWindowFocus() == true) {
                onFullCircleClicked()
            }
        }
    }

    /**
     * Ticks stay paused until the Lottie animation ends; the network call runs alongside and only
     * drives the amount label.
     */
    private fun playOneCircleReward() {
        rewardInProgress = true
        circleCount++
        updateStatusText()
        coroutineScope.launch {
            val reward: AppReward? = apiService().receiveReward(toJsonBody(mapOf("taskCode" to "VC0001", "rewardType" to 3))).awaitData()
            val coin = reward?.coin ?: 0L
            // A null reward, or a coin of zero or less, hides the label and adds nothing to
            // UserManager.
            if (coin > 0) {
                UserManager.addRedBag(coin)
                mBinding.amount.text = "+$coin"
                mBinding.amount.isVisible = true

                // Floats the label 27dp up over one second, then resetAmount moves it back and
                // hides it for the next reward.
                mBinding.amount.animate()
                    .translationY(-dp(27F))
                    .setDuration(1000)  // Animation duration in milliseconds
                    .withEndAction {
                        // Reset position and hide after animation
                        resetAmount()
                    }
                    .start()
            } else {
                mBinding.amount.isVisible = false
            }
        }

        with(mBinding.redBag) {
            imageAssetsFolder = "circle_reward"
            setAnimation("circle_reward.json")
            repeatCount = 0
            playAnimation()
            addAnimatorListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator, isDropped: Boolean) {
                    super.onAnimationEnd(animation, isDropped)
                    // Lottie's cancel reports an end again: without this the call below recurses.
                    removeAnimatorListener(this)
                    cancelAnimation()
                    setImageResource(R.drawable.icon_circle_reward)

                    // Clearing the flag and zeroing the ring lets onCountTick start the next fill.
                    rewardInProgress = false
                    mBinding.progress.progress = 0f
                }
            })
        }

        AppUtils.getInstance().playRewardEffect()
    }

    private fun resetAmount() {
        mBinding.amount.translationY = 0f
        mBinding.amount.isVisible = false
    }

    private fun showGuide() {
        // Once the flag is stored at the end of this block, later calls skip the guide.
        if (!AppPrefs.getBoolean("action_show_full_circle_guide")) {
            guideView = TextView(mContext).apply {
                text = SpanUtils()
                    .append(mContext.getString(R.string.click_reward))
                    .append(mContext.getString(R.string.reward_wait_time))
                    .setForegroundColor(ContextCompat.getColor(mContext, R.color.color_F0AA58))
                    .create()
                setTextColor(Color.BLACK)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                gravity = Gravity.CENTER
                // Padding here and bottomMargin below are raw pixels, while the arrow's margins
                // are converted with dp.
                setPadding(15, 0, 15, 10)
                background = ContextCompat.getDrawable(mContext, R.drawable.shape_guide_tips)
            }

            mBinding.root.addView(
                guideView, ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomToTop = mBinding.progress.id
                    startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    bottomMargin = 9
                })

            arrowView = ImageView(mContext).apply {
                setImageResource(R.drawable.icon_arrow_bottom_center)
            }

            mBinding.root.addView(
                arrowView,
                ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Attach to the top of the progress view
                    topToTop = mBinding.progress.id
                    startToStart = mBinding.progress.id

                    // Adjust margin to position arrow perfectly
                    topMargin = dp(35F).toInt()
                    marginStart = dp(35F).toInt()
                })

            arrowView?.bringToFront()
            arrowView?.show()
            updateLayout()
            AppPrefs.putBoolean("action_show_full_circle_guide")
        }
    }

    private fun updateStatusText() {
        // coerceAtMost keeps the label at 3/3 when circleCount passes MAX_COUNT, which happens
        // because each onShow in the full state calls showFullCircle and adds one.
        mBinding.status.text =
            "${circleCount.coerceAtMost(MAX_COUNT)}/$MAX_COUNT"
    }

    /**
     * rewardInProgress stays true until a successful dialog, so ticks stop filling the ring. With
     * hasHint false, as called from onShow, no auto-trigger is armed.
     */
    private fun showFullCircle(hasHint: Boolean = autoStart) {
        rewardInProgress = true
        circleCount++
        updateStatusText()
        showGuide()
        with(mBinding.redBag) {
            imageAssetsFolder = "circle_full"
            setAnimation("circle_full.json")
            repeatCount = ValueAnimator.INFINITE
            playAnimation()
        }
        mBinding.root.isEnabled = true

        // 2. 移除之前的任务（防止重复）
        getMainHandler().removeCallbacks(timeoutRunnable)

        // 3. 重启倒计时
        if (hasHint) {
            getMainHandler().postDelayed(timeoutRunnable, hideDelayMillis)
        }
    }

    override fun onCountTick(tick: Long) {
        if (rewardInProgress) return
        guideView?.hide()
        // With MAX_COUNT 3, fills at circleCount 0 and 1 play small rewards, raising the count to
        // 1 and then 2, and ads are preloaded right after the first. The fill at circleCount 2
        // calls showFullCircle, raising the count to 3.
        if (mBinding.progress.progress >= 1f) {
            if (circleCount < MAX_COUNT - 1) {
                playOneCircleReward()

                if (circleCount == MAX_COUNT - 2) {
                    AdHelper.preloadAds()
                }
            } else {
                showFullCircle()
            }
        } else {
            // 按 tick / 总时长 累加进度，最多到满格
            savedProgress =
                (mBinding.progress.progress + (tick.toFloat() / circleDuration)).coerceAtMost(1f)
            // With circleDuration 3600 and a tick of 60, each call adds about 0.0167, so 60 ticks
            // fill the ring. savedProgress is left at 1 by the filling tick even after the reward
            // zeroes the view; onShow resets it.
            mBinding.progress.progress = savedProgress
        }
    }

    override fun getDefaultY(): Int {
        // Starts the window at half the screen height.
        return mContext.resources.displayMetrics.heightPixels / 2
    }

    // 判断是否满格
    fun isFullCircleReached(): Boolean {
        // Uses >= rather than == because circleCount can pass MAX_COUNT on re-show.
        return circleCount >= MAX_COUNT
    }

    /**
     * 点击满格动画的时候
     */
    fun onFullCircleClicked() {
        guideView?.hide()
        arrowView?.hide()
        with(mBinding.redBag) {
            cancelAnimation()
            setImageResource(R.drawable.icon_circle_reward)
        }
        // Disabling the root blocks repeat clicks while amounts are fetched; it is enabled again
        // as soon as the dialog is scheduled, not when the dialog closes.
        mBinding.root.isEnabled = false
        coroutineScope.launch {
            // ecpm is truncated to a whole number before becoming a string, e.g. 12.7 is sent as
            // "12".
            val source = apiService().getMaxReward(
                "VC0002",
                AdHelper.lastAdInfo?.id ?: "",
                AdHelper.lastAdInfo?.ecpm?.toInt()?.toString() ?: ""
            )
            val rewardData: MaxAppReward? = source.awaitData()

            // Without server data, each amount is drawn at random from an inclusive range, e.g.
            // redAmount anywhere from 4000 to 6000.
            val redAmount = rewardData?.redAmount ?: (4000L..6000L).random()
            val onlyRedAmount = rewardData?.onlyRedAmount ?: (160L..210L).random()
            val coinAmount: Long = rewardData?.coinAmount ?: (5000L..10000L).random()
            mContext.runAfterActivityResume {
                RewardDialog(
                    it,
                    "VC0002",
                    redAmount,
                    onlyRedAmount,
                    coinAmount,
                ) { r ->
                    if (r.isSuccess) {
                        // Success starts a new cycle at 0/3 with an empty ring. If the dialog
                        // reports failure nothing is reset, so the ring stays full, ticks stay
                        // paused and a click can retry.
                        TaskManager.hideDvrTasks()
                        circleCount = 0
                        updateStatusText()
                        mBinding.progress.progress = 0f
                        // The flag is cleared and the callback is invoked once a FragmentActivity
                        // host is resumed; with any other host, at once.
                        if (mContext is FragmentActivity) {
                            mContext.lifecycleScope.launch {
                                mContext.lifecycle.withResumed {
                                    rewardInProgress = false
                                    rewardCallback?.invoke(r.getOrNull())
                                }
                            }
                        } else {
                            rewardInProgress = false
                            rewardCallback?.invoke(r.getOrNull())
                        }
                    }
                }.apply {
                    // Passes true only when this view was created without a rewardCallback.
                    setNotifyEvent(rewardCallback == null)
                }.show()
            }
            mBinding.root.isEnabled = true
        }
    }

    override fun onDismiss() {
        // Stops the auto-trigger and tick delivery while hidden.
        getMainHandler().removeCallbacks(timeoutRunnable)
        CountDownManager.setTickListener(null)
        guideView?.hide()
        arrowView?.hide()

        // Outside the full state the flag is cleared so the next onShow resumes filling; in the
        // full state it is kept so ticks stay paused.
        if (!isFullCircleReached()) {
            rewardInProgress = false
        }
    }

    override fun onShow() {
        CountDownManager.setTickListener(this)
        // A full cycle re-enters the full state without arming the timer. A ring saved at 1, left
        // by the filling tick before the reward zeroed the view, starts again from 0.
        if (isFullCircleReached()) {
            showFullCircle(false)
        } else if (savedProgress >= 1) {
            savedProgress = 0F
        }
        mBinding.progress.progress = savedProgress
        updateStatusText()
    }
}
