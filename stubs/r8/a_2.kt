// Stands in for the maker's event-report SDK entry (obfuscated r8.a_2). Plain stand-in: logs each event.
package r8

import android.util.Log

object a_2 {
    @JvmStatic
    fun onEvent(event: String) {
        Log.i("r8", "event $event")
    }
}
