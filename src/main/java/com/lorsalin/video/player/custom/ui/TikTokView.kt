/*
 * Namespace for the completion callback that TikTokVideoView forwards to its listener.
 */
package com.lorsalin.video.player.custom.ui

/** Holds the play-end callback of [TikTokVideoView]. */
object TikTokView {
    interface OnVideoPlayEndListener {
        fun onVideoPlayEnd()
    }
}
