/*
 * Pulls remote settings into AppPrefs. loadConfig fetches a JSON document asynchronously, and its
 * callback hands the body to applyConfig, which copies each known key. fetchPaymentConfig and ip
 * go through apiService instead and store only non-null results.
 */
package com.lorsalin.video.common

import android.text.TextUtils
import com.lorsalin.video.BuildConfig
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.net.apiService
import com.lorsalin.video.net.awaitBody
import com.lorsalin.video.net.client
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object Config {

    /**
     * Null or empty input is ignored. runCatching swallows parse errors, but setters that ran
     * before a failure keep their new values.
     */
    private fun applyConfig(config: String?) {
        if (TextUtils.isEmpty(config)) {
            return
        }
        runCatching {
            val json = JSONObject(config)
            AppPrefs.setTargetVersionCode(json.optInt("target_version_code", 10002))
            AppPrefs.setAdEnable(json.optBoolean("ad_enable", AppPrefs.isAdEnabled()))
            // Missing keys fall back to defaults, e.g. {"one_circle": 120} stores 120 for
            // one_circle and 3600 for one_circle_not_ibu; a missing ad_enable keeps the stored
            // value.
            AppPrefs.setOneCircleNotIbu(json.optLong("one_circle_not_ibu", 60L * 60L))
            AppPrefs.setOneCircle(json.optLong("one_circle", 60L * 60L))
            AppPrefs.setOsAdEnabled(json.optBoolean("os_ad_enabled", false))
            AppPrefs.setDeviceCheckEnabled(json.optBoolean("device_check_enabled", true))
            AppPrefs.setOsChargeEnabled(json.optBoolean("os_charge_enabled", false))
            AppPrefs.setSceneShowInterval(json.optInt("scene_show_interval", 30))
            AppPrefs.setDailyNotifyTimePoints(
                json.optString("daily_notify_time_points", "10,18")
            )

            AppPrefs.setRedRainTimePointsV1(
                json.optString("red_rain_time_points_v1", "")
            )
            AppPrefs.setNvNoAdur(json.optInt("nv_no_adur", 15))
        }
    }

    fun loadConfig() {
        val request = Request.Builder()
            .url(BuildConfig.CONFIG_URL)
            .get()
            .build()
        val response = client().newCall(request)
        // The result arrives in ConfigCallback on an OkHttp thread, and a network failure leaves
        // stored settings untouched.
        response.enqueue(ConfigCallback())
    }

    class ConfigCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {
        }

        override fun onResponse(call: Call, response: Response) {
            Config.applyConfig(response.body?.string())
        }
    }

    fun fetchPaymentConfig() {
        MainScope().launch {
            // A null result waits 5000 ms before the next of at most three attempts; a stored
            // result cancels the launched coroutine.
            repeat(3) {
                val paymentConfig = apiService().paymentConfig().awaitBody()
                paymentConfig?.let {
                    AppPrefs.setPaymentConfig(it)
                    cancel()
                } ?: delay(5000)
            }
        }
    }

    /**
     * Runs in GlobalScope, not tied to any lifecycle.
     */
    fun ip() {
        GlobalScope.launch {
            val ipInfo = apiService().ipInfo().awaitBody()
            ipInfo?.let { AppPrefs.setIpInfo(it) }
        }
    }
}
