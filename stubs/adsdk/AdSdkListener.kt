// Stands in for the maker's ad SDK listener (adsdk.AdSdkListener). Plain stand-in: every callback logs; the app
// overrides what it needs.
package adsdk

import android.util.Log

open class AdSdkListener {
    open fun onAdClicked(adType: String?, aid: String?, sid: String?, ecpm: Double) = log("clicked", adType, aid)
    open fun onAdClose(adType: String, aid: String, sid: String?, ecpm: Double) = log("close", adType, aid)
    open fun onAdLoaded(adType: String, aid: String, sid: String?, ecpm: Double) = log("loaded", adType, aid)
    open fun onAdShow(adType: String, aid: String, sid: String?, ecpm: Double) = log("show", adType, aid)
    open fun onRewardedVideo(adType: String?, aid: String, sid: String?, ecpm: Double) = log("rewarded", adType, aid)

    private fun log(what: String, adType: String?, aid: String?) {
        Log.d("AdSdk", "$what $adType $aid")
    }
}
