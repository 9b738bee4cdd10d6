// Stands in for the maker's remote-control plugin (com.med.plugin.rc.RC, obfuscated b()). Plain stand-in: keeps the
// app's callback (the app's RcCallback implements RC.Callback) and logs.
package com.med.plugin.rc

import android.util.Log

object RC {
    /** Marker type of the callback the plugin is started with. */
    interface Callback

    private var callback: Callback? = null

    @JvmStatic
    fun b(callback: Callback) {
        this.callback = callback
        Log.i("RC", "started with ${callback.javaClass.simpleName}")
    }
}
