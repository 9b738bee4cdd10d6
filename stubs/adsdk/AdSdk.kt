// Stands in for the maker's ad SDK (adsdk.AdSdk). Plain stand-in: init completes at once; a rewarded video "shows"
// by calling show -> reward -> close on the main thread, to the caller's and to the global listener.
package adsdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

object AdSdk {
    private val main = Handler(Looper.getMainLooper())
    private var config: AdSdkConfig? = null
    private var globalListener: AdSdkListener? = null
    private var initialized = false

    /** Starts the SDK; [onComplete] runs on the main thread once it is ready. */
    @JvmStatic
    fun init(config: AdSdkConfig, listener: AdSdkListener, onComplete: () -> Unit) {
        this.config = config
        globalListener = listener
        Log.i("AdSdk", "init ${config.appName}/${config.appId} channel=${config.channel} cloud=${config.adCloudEnabled} ${config.flags}")
        main.post {
            initialized = true
            onComplete()
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    /** Plays the rewarded video of slot [sid]: show, reward, close, in order on the main thread. */
    @JvmStatic
    fun showRewardVideo(activity: Activity, sid: String, listener: AdSdkListener) {
        main.post {
            val targets = listOfNotNull(listener, globalListener)
            Log.d("AdSdk", "reward video $sid on ${activity.javaClass.simpleName}")
            targets.forEach { it.onAdShow(REWARD_VIDEO, sid, sid, 0.0) }
            targets.forEach { it.onRewardedVideo(REWARD_VIDEO, sid, sid, 0.0) }
            targets.forEach { it.onAdClose(REWARD_VIDEO, sid, sid, 0.0) }
        }
    }

    /** Tells the global listener about a non-rewarded ad shown and closed by the splash/interstitial handle. */
    internal fun notifyShownAndClosed(adType: String, aid: String) {
        globalListener?.onAdShow(adType, aid, aid, 0.0)
        globalListener?.onAdClose(adType, aid, aid, 0.0)
    }

    private const val REWARD_VIDEO = "csjRewardVideo"
}
