/*
 * Centralises ad work on top of an external ad SDK. It tracks which slots count as loaded, fetches
 * a switch config from the backend once, and runs the reward-video flow. showRewardAd first asks
 * the backend for the reward offer and hands it to a RewardAdListener. It then shows the video and
 * relays the show, reward and close events to that listener, which records the ad id and
 * timestamps. The rewardShowing flag allows one reward video at a time and is cleared on close,
 * and every close preloads again. lastAdInfo is shared with AdEventListener, and its ecpm goes
 * with the next reward request.
 */
package com.lorsalin.video.common

import adsdk.AdSdk
import adsdk.AdSdkListener
import android.app.Activity
import android.util.Log
import com.lorsalin.video.App
import com.lorsalin.video.R
import com.lorsalin.video.entity.MaxAppReward
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.SwitchConfig
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitBody
import com.lorsalin.video.net.awaitData
import i6.AdSdkHandle
import i6.r_2
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import java.util.UUID

/** The app's one entry to ads: reward videos, preloading, the last shown ad, slot whitelist and the splash handle. */
object AdHelper {
    class AdInfo(val id: String, val ecpm: Double)

    /** Loaded ad slots; a slot stays ready until it is shown or destroyed. */
    class AdLoader internal constructor() {
        private val ready = mutableSetOf<String>()
        fun load(slotId: String) {
            // Before the SDK is initialised this does nothing; afterwards marking the slot is all
            // that load does.
            if (AdSdk.isInitialized()) ready.add(slotId)
        }

        fun isReady(slotId: String): Boolean = slotId in ready
        fun destroy(slotId: String) {
            ready.remove(slotId)
        }
    }

    private val loader = AdLoader()
    private var switchConfig: SwitchConfig? = null
    private var switchLoading = false
    private var rewardShowing = false

    /** The splash/interstitial SDK handle, null until the ad SDK is ready. */
    val sdk: AdSdkHandle? get() = if (AdSdk.isInitialized()) AdSdkHandle else null

    /** Null until the ad SDK is ready (a null loader counts as "not ready"). */
    val adLoader: AdLoader? get() = if (AdSdk.isInitialized()) loader else null

    /** The last ad shown (its id and ecpm), sent along with reward requests. */
    var lastAdInfo: AdInfo? = null
        /**
         * Written only by AdHelper and AdEventListener within this module.
         */
        internal set

    /**
     * Slot ids live in string resources, so each lookup goes through the application context.
     */
    private fun sid(res: Int) = App.instance.getString(res)

    fun init() {
        loadSwitchConfig()
        preloadAds()
    }

    /** Loads the reward and feed slots that are not loaded yet. */
    fun preloadAds() {
        // Each preload also retries the switch-config fetch if it has not arrived yet; the guard
        // makes repeat calls cheap.
        loadSwitchConfig()
        // Returns without loading while the SDK is not initialised, since adLoader is then null.
        val l = adLoader ?: return
        listOf(R.string.csj_reward_re, R.string.ad_slot_feed_app_caiBeiFaCai, R.string.ad_slot_feed_app_pCN)
            .map(::sid).filterNot(l::isReady).forEach(l::load)
    }

    /** The quiz list reached its bottom page: get the next ads ready. */
    fun onPageSwitched() = preloadAds()

    fun getSwitchConfig(): SwitchConfig? = switchConfig

    private fun loadSwitchConfig() {
        // A stored config or a request in flight ends the call, so repeat calls start at most one
        // request.
        if (switchConfig != null || switchLoading) return
        switchLoading = true
        MainScope().launch {
            // If awaitBody yields null, switchLoading is still cleared and a later call fetches
            // again.
            switchConfig = apiService().switchConfig().awaitBody()
            switchLoading = false
        }
    }

    /** Slots the scene SDK may show. */
    fun getSidWhitelist(): Collection<String> =
        listOf(R.string.inter_sid, R.string.fullscreen_video_sid, R.string.native_sid).map(::sid)

    fun onRewardVideoShown(info: AdInfo?) {
        rewardShowing = true
        info?.let { lastAdInfo = it }
    }

    fun onRewardVideoClosed() {
        rewardShowing = false
        preloadAds()
    }

    /**
     * Plays a reward video. The listener first gets the ad's reward offer from the backend, then
     * show → reward → close; onAdError when no ad can be shown.
     */
    fun showRewardAd(activity: Activity, listener: RewardAdListener? = null) {
        val slot = sid(R.string.csj_reward_re)
        // Refused up front when the SDK isn't ready, another reward video is in progress, or the
        // activity is closing.
        if (!AdSdk.isInitialized() || rewardShowing || activity.isFinishing) {
            listener?.onAdError(if (rewardShowing) "ad_showing" else "ad_not_ready")
            return
        }
        // Claimed before the backend call, so a second tap during the request is rejected as
        // ad_showing.
        rewardShowing = true
        MainScope().launch {
            // The last ecpm is cut to a whole number, so 12.7 is sent as "12"; with no ad shown
            // yet an empty string is sent.
            val ecpm = lastAdInfo?.ecpm?.toInt()?.toString() ?: ""
            // The offer is set before the video shows, so the listener's amounts are in place when
            // shown or rewarded fires.
            listener?.offer(apiService().getMaxReward("AD_REWARD", slot, ecpm).awaitData())
            // Checked again because the activity may have closed during the backend request; the
            // flag is released so the next call can run.
            if (activity.isFinishing) {
                rewardShowing = false
                listener?.onAdError("activity_finishing")
                return@launch
            }
            // The slot leaves the ready set as it is used, so the preload after close loads it
            // again.
            loader.destroy(slot)
            AdSdk.showRewardVideo(activity, slot, object : AdSdkListener() {
                override fun onAdShow(adType: String, aid: String, sid: String?, ecpm: Double) {
                    // Each real show updates lastAdInfo, so the next reward request carries this
                    // ad's ecpm.
                    lastAdInfo = AdInfo(aid, ecpm)
                    listener?.shown(aid)
                }

                override fun onRewardedVideo(adType: String?, aid: String, sid: String?, ecpm: Double) {
                    listener?.rewarded(aid)
                }

                override fun onAdClose(adType: String, aid: String, sid: String?, ecpm: Double) {
                    // Released before the listener is told, so a listener may start another reward
                    // video from closed.
                    rewardShowing = false
                    listener?.closed(aid)
                    preloadAds()
                }
            })
        }
    }
}

/** Callbacks of one reward video (override what you need), plus its id, times and reward offer. */
open class RewardAdListener {
    private var shownId: String? = null
    private var startTime = 0L
    private var endTime = 0L

    var adRedAmount = 0L
        private set
    var adOnlyRedAmount = 0L
        private set
    var adCoinAmount = 0L
        private set

    fun getAdId(): String? = shownId
    fun getStartTime(): Long = startTime
    fun getEndTime(): Long = endTime

    internal fun offer(offer: MaxAppReward?) {
        // A null offer sets all three amounts to 0.
        adRedAmount = offer?.redAmount ?: 0L
        adOnlyRedAmount = offer?.onlyRedAmount ?: 0L
        adCoinAmount = offer?.coinAmount ?: 0L
    }

    internal fun shown(adId: String) {
        shownId = adId
        // Start time is taken when the ad shows; endTime is set at reward, or at close when no
        // reward came.
        startTime = System.currentTimeMillis()
        onAdShow(adId)
    }

    internal fun rewarded(adId: String) {
        endTime = System.currentTimeMillis()
        // rewarded is always true, and each reward callback gets a fresh random UUID as its tid.
        onRewardedVideo(adId, true, UUID.randomUUID().toString())
    }

    internal fun closed(adId: String) {
        if (endTime == 0L) endTime = System.currentTimeMillis()
        onAdClose(adId)
    }

    open fun onAdShow(adId: String) = log("show $adId")
    open fun onAdError(error: String) = log("error $error")
    open fun onRewardedVideo(adId: String, rewarded: Boolean, tid: String) = log("reward $adId $rewarded $tid")
    open fun onAdClose(adId: String?) = log("close $adId")

    private fun log(msg: String) {
        Log.d("RewardAd", msg)
    }
}

/** Splash/interstitial show listener: remembers the shown ad and reports clicks. */
open class AdEventListener : r_2() {
    override fun g(adId: String, cpmPoint: String, ecpm: String, hbFormat: String) {
        super.g(adId, cpmPoint, ecpm, hbFormat)
        // An ecpm string that isn't a number is stored as 0.0.
        AdHelper.lastAdInfo = AdHelper.AdInfo(adId, ecpm.toDoubleOrNull() ?: 0.0)
    }

    override fun f(adId: String, cpmPoint: String, ecpm: String, hbFormat: String) {
        super.f(adId, cpmPoint, ecpm, hbFormat)
        // Each click is reported as its own event named after the ad id, such as ad_click_123.
        EventReporter.report("ad_click_$adId")
    }
}
