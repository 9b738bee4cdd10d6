// Stands in for the maker's ad show listener (obfuscated i6.r_2). Plain stand-in: c = closed, e = failed,
// f = clicked, g = shown; each logs, the app overrides what it needs.
package i6

import android.util.Log

open class r_2 {
    open fun c(adId: String) {
        Log.d(TAG, "closed $adId")
    }

    open fun e(adId: String) {
        Log.d(TAG, "failed $adId")
    }

    open fun f(adId: String, cpmPoint: String, ecpm: String, hbFormat: String) {
        Log.d(TAG, "clicked $adId $ecpm")
    }

    open fun g(adId: String, cpmPoint: String, ecpm: String, hbFormat: String) {
        Log.d(TAG, "shown $adId $ecpm")
    }

    private companion object {
        const val TAG = "AdShow"
    }
}
