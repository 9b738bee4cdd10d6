// Stands in for the maker's event SDK (eventsdk.EventSdk). Plain stand-in: keeps the listener and logs whether
// events are on.
package eventsdk

import android.util.Log

class EventSdk private constructor() {
    private var listener: EventListener? = null

    fun setListener(listener: EventListener) {
        this.listener = listener
        Log.i("EventSdk", "listener set, events on=${listener.isEventEnabled()}")
    }

    companion object {
        private val instance = EventSdk()

        @JvmStatic
        fun getInstance(): EventSdk = instance
    }
}
