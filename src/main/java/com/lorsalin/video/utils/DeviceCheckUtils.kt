/*
 * Runs two device risk checks and stores their verdicts in AppPrefs. verifyAt waits for the OAID
 * callback, then builds a device payload on the main scope, signs it with SignUtils and posts it.
 * verifySm queries by the stored device id. Each calls its callback only on a successful response,
 * so on failure the caller gets no call at all.
 */
package com.lorsalin.video.utils

import android.util.Log
import com.`fun`.openid.sdk.FunOpenIDSdk
import com.google.gson.Gson
import com.lorsalin.video.App
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitBody
import com.lorsalin.video.net.awaitResult
import com.lorsalin.video.net.toJsonBody
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

object DeviceCheckUtils {
    fun verifyAt(cb: (String) -> Unit) {
        FunOpenIDSdk.getOaid(App.instance) { advertisingId ->
            MainScope().launch {
                val currentTimeMillis = System.currentTimeMillis()
                val imei = FunOpenIDSdk.getImei(App.instance)
                val uuid = AppPrefs.atUuid()
                val map = mapOf(
                    "advertising_id" to advertisingId,
                    "device_id" to (imei ?: ""),
                    "at_uuid" to uuid,
                    "ip" to IpUtils.address(true),
                    "scene" to 1,
                    "timeout" to 1000
                )
                Log.e("#", "ant risk input $map")
                val atJson = Gson().toJson(map)
                // The signing key joins the app id, the timestamp and the secret. The same
                // timestamp is sent as time_stamp, so both must use currentTimeMillis.
                val sign = SignUtils.sign("YOUR_APP_ID" + currentTimeMillis + "YOUR_APP_SECRET", "1.0",atJson)
                val call = apiService().antRiskCheck(
                    toJsonBody(mapOf("appid" to "YOUR_APP_ID",
                    "api_version" to "1.0",
                    "time_stamp" to currentTimeMillis,
                    "data" to sign))
                )
                call.awaitResult()?.let { atInfo ->
                    if (atInfo.isSuccess) {
                        val token = atInfo.data?.token
                        // Only a token of exactly "PASS" marks the device as passed. A null token
                        // stores false, reports "at_null" and passes an empty string to the
                        // callback.
                        AppPrefs.saveRiskPass("PASS" == token)
                        EventReporter.report("at_${token?.lowercase()}")
                        cb.invoke(token ?: "")
                    } else {
                        EventReporter.report("at_err_${atInfo.message}")
                    }
                }
            }
        }
    }

    fun verifySm(cb: (Int) -> Unit) {
        MainScope().launch {
            val call = apiService().smRiskCheck("2",AppPrefs.deviceId(),"com.pelmezo.short.video")
            call.awaitBody()?.let {
                if (it.code == 0) {
                    AppPrefs.setSmScore(it.score)
                    // A score of 0 sets the flag and any other score clears it.
                    AppPrefs.setSmFlag(it.score == 0)
                    cb.invoke(it.score)
                }
            }
        }
    }
}
