// Stands in for the maker's analytics SDK (analytics.Analytics; the app's stat/stats imports use it too).
// Plain stand-in: logs each event.
package analytics

import android.app.Application
import android.util.Log

object Analytics {
    @JvmStatic
    fun init(application: Application) {
        Log.i("Analytics", "init ${application.packageName}")
    }

    @JvmStatic
    fun onEvent(event: String) {
        Log.i("Analytics", "event $event")
    }

    @JvmStatic
    fun onEvent(event: String, params: Map<String, String>) {
        Log.i("Analytics", "event $event $params")
    }
}
