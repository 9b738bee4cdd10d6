/*
 * Wraps one private SharedPreferences file behind typed getters and setters, grouped into device
 * checks, remote-config values and per-user app state. Every write goes through edit, which opens
 * an editor, applies the block and saves with apply, so a read right after a write sees the new
 * value in memory. Objects such as the payment config, IP info and the task list are stored as
 * Gson JSON strings. The file is looked up through App.instance on each access, so nothing here
 * works before the application has been created.
 */
package com.lorsalin.video.base

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorsalin.video.App
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.net.IpInfo
import com.lorsalin.video.net.PaymentConfig

/**
 * The app's stored settings and state (SharedPreferences "app_prefs"). The remote-config defaults
 * are the ones Config names.
 */
object AppPrefs {
    /**
     * A getter, not a stored value: each call asks App.instance again instead of keeping a
     * reference.
     */
    private val sp get() = App.instance.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()

    private fun edit(block: android.content.SharedPreferences.Editor.() -> Unit) = sp.edit().apply(block).apply()

    /**
     * The generic accessors default to 0, 0L and false when a key was never written.
     */
    fun getInt(key: String): Int = sp.getInt(key, 0)
    fun putInt(key: String, value: Int) = edit { putInt(key, value) }
    fun getLong(key: String): Long = sp.getLong(key, 0L)
    fun putLong(key: String, value: Long) = edit { putLong(key, value) }
    fun getBoolean(key: String): Boolean = sp.getBoolean(key, false)
    fun putBoolean(key: String, value: Boolean = true) = edit { putBoolean(key, value) }

    // Device checks
    fun setAtUuid(atUuid: String) = edit { putString("at_uuid", atUuid) }
    /**
     * Presence is checked, not content: an empty string stored by setAtUuid still counts.
     */
    fun hasAtUuid() = sp.contains("at_uuid")
    fun atUuid(): String = sp.getString("at_uuid", "") ?: ""
    fun setSmDid(smDid: String) = edit { putString("sm_did", smDid) }
    fun hasSmDid() = sp.contains("sm_did")
    /** The SM device id, sent to the SM risk check. */
    fun deviceId(): String = sp.getString("sm_did", "") ?: ""
    fun saveRiskPass(pass: Boolean) = edit { putBoolean("risk_pass", pass) }
    fun setSmScore(score: Int) = edit { putInt("sm_score", score) }
    fun setSmFlag(pass: Boolean) = edit { putBoolean("sm_flag", pass) }
    /**
     * Defaults to true, so checks stay on until a config switches them off.
     */
    fun isDeviceCheckEnabled() = sp.getBoolean("device_check_enabled", true)
    fun setDeviceCheckEnabled(enabled: Boolean) = edit { putBoolean("device_check_enabled", enabled) }

    /** Verified when either check has passed, or when checks are switched off. */
    fun isDeviceVerified() =
        !isDeviceCheckEnabled() || sp.getBoolean("risk_pass", false) || sp.getBoolean("sm_flag", false)

    // Remote config
    fun setTargetVersionCode(code: Int) = edit { putInt("target_version_code", code) }
    fun isAdEnabled() = sp.getBoolean("ad_enable", true)
    fun setAdEnable(enabled: Boolean) = edit { putBoolean("ad_enable", enabled) }
    fun setOneCircleNotIbu(seconds: Long) = edit { putLong("one_circle_not_ibu", seconds) }
    fun setOneCircle(seconds: Long) = edit { putLong("one_circle", seconds) }
    fun setOsAdEnabled(enabled: Boolean) = edit { putBoolean("os_ad_enabled", enabled) }
    fun setOsChargeEnabled(enabled: Boolean) = edit { putBoolean("os_charge_enabled", enabled) }
    fun setSceneShowInterval(interval: Int) = edit { putInt("scene_show_interval", interval) }
    fun setDailyNotifyTimePoints(points: String) = edit { putString("daily_notify_time_points", points) }
    /**
     * Defaults to "10,18" when nothing was stored; a stored empty string comes back as is.
     */
    fun getDailyNotifyTimes(): String = sp.getString("daily_notify_time_points", "10,18") ?: ""
    fun setRedRainTimePointsV1(points: String) = edit { putString("red_rain_time_points_v1", points) }
    /**
     * Unlike the daily times, this defaults to an empty string.
     */
    fun getRedRainNotifyTimes(): String = sp.getString("red_rain_time_points_v1", "") ?: ""
    fun setNvNoAdur(minutes: Int) = edit { putInt("nv_no_adur", minutes) }

    /** Scenes shown while charging follow os_charge_enabled. */
    fun isPowerSceneEnabled() = sp.getBoolean("os_charge_enabled", false)
    /** Every other scene follows os_ad_enabled. */
    fun isDefaultSceneEnabled() = sp.getBoolean("os_ad_enabled", false)
    /** Scene ads are limited to one per scene_show_interval. */
    fun getAdLimit() = sp.getInt("scene_show_interval", 30)

    /** Promotion runs on builds up to target_version_code; a newer build (in review) has it off. */
    fun isPromotionEnabled(): Boolean {
        val context = App.instance
        // PackageInfoCompat gives the installed version code as a Long on every API level.
        val code = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        // With no stored target the cut-off is 10002: build 10002 passes, 10003 does not.
        return code <= sp.getInt("target_version_code", 10002)
    }

    /** New users (the invite check has not run yet) get the fast circle (one_circle_not_ibu). */
    fun useFastCircle() = isNewUser()
    /**
     * Both circle lengths default to 3600 seconds when the config never set them.
     */
    fun fastCircleDuration() = sp.getLong("one_circle_not_ibu", 3600L)
    fun normalCircleDuration() = sp.getLong("one_circle", 3600L)

    /**
     * Serialised whole with Gson; withdrawalConfig reads it back and falls back to a default
     * PaymentConfig when absent.
     */
    fun setPaymentConfig(config: PaymentConfig) = edit { putString("payment_config", gson.toJson(config)) }
    /** The stored payment config, or the defaults before one arrived. */
    fun withdrawalConfig(): PaymentConfig =
        sp.getString("payment_config", null)?.let { gson.fromJson(it, PaymentConfig::class.java) } ?: PaymentConfig()
    fun setIpInfo(info: IpInfo) = edit { putString("ip_info", gson.toJson(info)) }

    // App state
    fun setBarrageEnabled(enabled: Boolean) = edit { putBoolean("barrage_enabled", enabled) }
    fun isBarrageEnabled() = sp.getBoolean("barrage_enabled", true)
    /**
     * Inverted flag: true until markInviteChecked stores invite_checked, which also ends
     * useFastCircle.
     */
    fun isNewUser() = !sp.getBoolean("invite_checked", false)
    fun markInviteChecked() = edit { putBoolean("invite_checked", true) }
    fun isPrivacyAgreed() = sp.getBoolean("privacy_agreed", false)
    fun setPrivacyAgreed(agreed: Boolean) = edit { putBoolean("privacy_agreed", agreed) }
    /**
     * Pages start at 1 when nothing was saved.
     */
    fun answerPage() = sp.getInt("answer_page", 1)
    fun saveAnswerPage(page: Int) = edit { putInt("answer_page", page) }
    fun getWithdrawalAmount() = sp.getLong("withdrawal_amount", 0L)
    fun setWithdrawalAmount(amount: Long) = edit { putLong("withdrawal_amount", amount) }

    fun saveVcTasks(list: List<AppTask>) = edit { putString("vc_tasks", gson.toJson(list)) }
    /**
     * Null when nothing was saved. The TypeToken keeps the element type, so Gson rebuilds AppTask
     * objects rather than generic maps.
     */
    fun loadVcTasks(): List<AppTask>? =
        sp.getString("vc_tasks", null)?.let { gson.fromJson(it, object : TypeToken<List<AppTask>>() {}.type) }

    fun redBagAmount() = sp.getLong("red_bag_amount", 0L)
    fun saveRedBagAmount(value: Long) = edit { putLong("red_bag_amount", value) }
    fun coinAmount() = sp.getLong("coin_amount", 0L)
    fun saveCoinAmount(value: Long) = edit { putLong("coin_amount", value) }

    /** Forgets the one-time new-user check, so it can be stored again. */
    fun clearCheckState() = edit { remove("action_check_new") }

    /** Drops the signed-in user's own state. */
    fun onLogout() = edit {
        // Device-check, config, privacy and invite keys survive logout; only these user-bound keys
        // are removed, in one apply.
        listOf("action_check_new", "red_bag_amount", "coin_amount", "withdrawal_amount", "action_withdrawal_count")
            .forEach { remove(it) }
    }
}
