// Stands in for the maker's device-id SDK (com.fun.openid.sdk.FunOpenIDSdk). Plain stand-in: answers a stable
// per-install advertising id and the platform's device id.
package com.`fun`.openid.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.util.UUID

object FunOpenIDSdk {
    /** Answers the advertising id on the main thread; made once per install and kept. */
    @JvmStatic
    fun getOaid(context: Context, callback: (String) -> Unit) {
        val prefs = context.getSharedPreferences("fun_openid", Context.MODE_PRIVATE)
        val oaid = prefs.getString("oaid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("oaid", it).apply()
        }
        Handler(Looper.getMainLooper()).post { callback(oaid) }
    }

    /** The device id the platform allows an app to read (IMEI is closed to apps); null when none. */
    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getImei(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
