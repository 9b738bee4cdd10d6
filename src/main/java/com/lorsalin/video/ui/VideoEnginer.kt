/*
 * Creates one short-video feed widget from DPSdk at construction and exposes its fragment for the
 * host to show. Feed playback events and in-feed ad playback events go to two separate callback
 * interfaces, and the event maps the SDK passes are dropped. The widget is never recreated, so
 * release belongs at the end of the host's life and nothing here should be used after it.
 */
package com.lorsalin.video.ui

import androidx.fragment.app.Fragment
import com.bytedance.sdk.dp.DPSdk
import com.bytedance.sdk.dp.DPWidgetDrawParams
import com.bytedance.sdk.dp.IDPAdListener
import com.bytedance.sdk.dp.IDPDrawListener
import com.bytedance.sdk.dp.IDPWidget

/**
 * Wraps the short-video feed widget: feed video events go to [VideoCallback], the feed's ad player
 * events to [PlayerCallback].
 */
class VideoEnginer(
    private val playerCallback: PlayerCallback,
    private val videoCallback: VideoCallback,
) {

    interface PlayerCallback {
        fun onStartPlay()
        fun onStopPlay()
        fun onResumePlay()
        fun onPausePlay()
    }

    interface VideoCallback {
        fun onVideoStart()
        fun onVideoStop()
        fun onVideoResume()
        fun onVideoPause()
    }

    /**
     * Built once per instance; each listener method forwards one SDK event to the matching
     * callback method.
     */
    private val mWidget: IDPWidget = DPSdk.factory().createDraw(
        DPWidgetDrawParams.obtain()
            .listener(object : IDPDrawListener() {
                override fun onDPVideoPlay(map: Map<String, Any>?) = videoCallback.onVideoStart()
                override fun onDPVideoOver(map: Map<String, Any>?) = videoCallback.onVideoStop()
                override fun onDPVideoContinue(map: Map<String, Any>?) = videoCallback.onVideoResume()
                override fun onDPVideoPause(map: Map<String, Any>?) = videoCallback.onVideoPause()
            })
            .adListener(object : IDPAdListener() {
                override fun onDPAdPlayStart(map: Map<String, Any>?) = playerCallback.onStartPlay()
                override fun onDPAdPlayComplete(map: Map<String, Any>?) = playerCallback.onStopPlay()
                override fun onDPAdPlayContinue(map: Map<String, Any>?) = playerCallback.onResumePlay()
                override fun onDPAdPlayPause(map: Map<String, Any>?) = playerCallback.onPausePlay()
            })
    )

    /**
     * Fetched once at construction, so every read returns the same fragment.
     */
    val playerFragment: Fragment = mWidget.getFragment()

    /** True when the feed has nothing of its own to go back from. */
    fun canBackPress(): Boolean = mWidget.canBackPress()

    fun refresh() = mWidget.backRefresh()

    fun release() = mWidget.destroy()
}
