/*
 * Debug logging under one fixed tag, with a Gson dump for objects.
 */
package com.lorsalin.video.utils

import android.util.Log
import com.google.gson.Gson

object LogUtils {
    private const val TAG = "lorsalin"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    /** Logs the object's fields as JSON. */
    fun logObject(obj: Any?) {
        // A null object logs "null".
        Log.d(TAG, Gson().toJson(obj))
    }
}
