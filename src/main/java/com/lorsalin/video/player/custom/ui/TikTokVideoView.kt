/*
 * Wraps the platform VideoView so a URL can be set cheaply and is handed to the player only on the
 * first start after it is set or released; completion goes to an optional play-end listener.
 */
package com.lorsalin.video.player.custom.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/**
 * Plays one video URL with the platform player. The URL is kept over [release], so a released
 * view prepares it again on the next [start].
 */
class TikTokVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    VideoView(context, attrs) {

    private var mUrl: String? = null
    /**
     * Whether setVideoPath has run for mUrl; release clears it so start loads again.
     */
    private var mLoaded = false
    private var mPlayEndListener: TikTokView.OnVideoPlayEndListener? = null

    init {
        setOnCompletionListener { mPlayEndListener?.onVideoPlayEnd() }
    }

    /** A new URL drops the old one's player; the same URL keeps it. */
    fun setUrl(url: String) {
        if (url == mUrl) return
        release()
        mUrl = url
    }

    override fun start() {
        if (!mLoaded) {
            // With no URL set, start returns without playing.
            setVideoPath(mUrl ?: return)
            mLoaded = true
        }
        super.start()
    }

    fun release() {
        stopPlayback()
        mLoaded = false
    }

    fun setOnVideoPlayEndListener(listener: TikTokView.OnVideoPlayEndListener?) {
        mPlayEndListener = listener
    }
}
