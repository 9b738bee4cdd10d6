// Stands in for the maker's app-start ad preloader (ads.AdPreloader). Plain stand-in: remembers which ad units are
// preloaded until released.
package ads

import android.app.Activity
import android.util.Log

class AdPreloader private constructor(private val adUnitId: String) {
    /** Preloads this unit for [activity]; it stays loaded until [release]. */
    fun preload(activity: Activity) {
        loaded.add(adUnitId)
        Log.d("AdPreloader", "preload $adUnitId for ${activity.javaClass.simpleName}")
    }

    companion object {
        private val loaded = mutableSetOf<String>()

        @JvmStatic
        fun of(adUnitId: String) = AdPreloader(adUnitId)

        @JvmStatic
        fun release(adUnitId: String) {
            if (loaded.remove(adUnitId)) Log.d("AdPreloader", "release $adUnitId")
        }
    }
}
