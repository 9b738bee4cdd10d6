// Stands in for the maker's splash/interstitial ad handle (the type behind AdHelper.sdk; members c = load,
// d = show, f = destroy as the app calls them). Plain stand-in: loads succeed once the ad SDK is ready, and a
// show calls shown -> closed on the main thread.
package i6

import adsdk.AdSdk
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup

object AdSdkHandle {
    private val main = Handler(Looper.getMainLooper())
    private val active = mutableSetOf<String>()

    /** Loads the splash ad of [params]; [listener] hears a() when loaded, onError when the SDK is not ready. */
    fun c(activity: Activity, params: n_2, listener: j_2) {
        main.post {
            if (AdSdk.isInitialized() && !activity.isFinishing) {
                active.add(params.adId)
                Log.d("AdSdkHandle", "loaded ${params.adId} ${params.widthDp}x${params.heightDp}dp")
                listener.a(params.adId)
            } else {
                listener.onError(params.adId)
            }
        }
    }

    /** Shows ad [adId] (in [container] when given): shown, then closed; failed when the SDK is not ready. */
    fun d(activity: Activity, container: ViewGroup?, adId: String, listener: r_2) {
        main.post {
            if (!AdSdk.isInitialized() || activity.isFinishing) {
                listener.e(adId)
                return@post
            }
            active.add(adId)
            Log.d("AdSdkHandle", "show $adId in ${container?.javaClass?.simpleName ?: "window"}")
            listener.g(adId, "0", "0", "")
            AdSdk.notifyShownAndClosed(if (container == null) "interstitial" else "splash", adId)
            listener.c(adId)
        }
    }

    /** Destroys ad [adId]. */
    fun f(adId: String) {
        if (active.remove(adId)) Log.d("AdSdkHandle", "destroy $adId")
    }
}
