// Stands in for the maker's event bus (obfuscated ba.c_2). Plain stand-in: c() is the bus, l(event) logs the
// posted event.
package ba

import android.util.Log

class c_2 private constructor() {
    fun l(event: Any) {
        Log.i("EventBus", "post ${event.javaClass.simpleName}")
    }

    companion object {
        private val instance by lazy { c_2() }

        @JvmStatic
        fun c(): c_2 = instance
    }
}
