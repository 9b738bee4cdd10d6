/*
 * Eager singleton that plays system sound effects through AudioManager.
 */
package com.lorsalin.video.utils

import android.content.Context
import android.media.AudioManager
import com.lorsalin.video.App

/** Sound feedback of reward screens. */
class AppUtils private constructor() {
    companion object {
        private val sInstance = AppUtils()

        @JvmStatic
        fun getInstance() = sInstance
    }

    /**
     * Looked up on each access; when the service is unavailable, the calls below do nothing.
     */
    private val audio: AudioManager?
        get() = App.instance.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /** A reward dialog came on screen. */
    fun onDialogShown() {
        audio?.playSoundEffect(AudioManager.FX_KEY_CLICK)
    }

    /** A small reward landed on the ring. */
    fun playRewardEffect() {
        audio?.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN)
    }
}
