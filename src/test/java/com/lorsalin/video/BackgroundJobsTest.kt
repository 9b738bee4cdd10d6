/*
 * Checks app work that runs outside the screens: the resident and daily notifications, the device
 * checks fed through the core SDK, dialogs for expired or blocked users, remote config storage and
 * retry, and the crash handler. Most tests start from the state the App's own start produced, read
 * through shared preferences, WorkManager, shadowed notifications and the log lines that analytics
 * and the ad SDK write. A default uncaught-exception handler is installed before the class runs,
 * so the crash test can see what the app passes on.
 */
package com.lorsalin.video

import android.app.NotificationManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.Config
import com.lorsalin.video.flowbus.DeviceDetectATEvent
import com.lorsalin.video.flowbus.DeviceDetectSMEvent
import com.lorsalin.video.flowbus.observeEvent
import com.lorsalin.video.net.RedRainNotifyWork
import com.lorsalin.video.net.client
import com.lorsalin.video.ui.viewmodel.UserManager
import coresdk.CoreSdk
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import server.Backend
import java.time.Duration
import java.util.Calendar
import java.util.concurrent.Executors

/** Notifications, device checks, forbidden users, remote config, crash report. */
class BackgroundJobsTest : AppTest() {
    companion object {
        /**
         * Collects the throwables that reach the recorder installed below; the crash test expects
         * the app's handler to forward to it.
         */
        val passedOn = mutableListOf<Throwable>()

        /** The handler the app finds at start. */
        @BeforeClass
        @JvmStatic
        fun recordCrashes() = Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn += e }
    }

    private val prefs get() = App.instance.getSharedPreferences("app_prefs", 0)
    private val manager get() = App.instance.getSystemService(NotificationManager::class.java)!!
    private val nm get() = shadowOf(manager)
    /**
     * Returns the messages logged under tag, which is how analytics events and ad SDK init calls
     * are observed.
     */
    private fun events(tag: String = "Analytics") = ShadowLog.getLogsForTag(tag).map { it.msg }
    /**
     * Advances virtual main-looper time by s milliseconds.
     */
    private fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(s))

    @Test
    fun residentNotificationShowsTheBalances() {
        val posted = nm.getNotification(10001)!!
        assertEquals(SplashActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        manager.cancelAll()
        UserManager.coinLiveData.value = 0
        UserManager.redBagLiveData.value = 150
        // Inflates the notification's RemoteViews into a throwaway frame to read what it displays.
        // The notification must be re-posted after cancelAll for this to find it.
        fun shown() = texts(nm.getNotification(10001)!!.contentView.apply(App.instance, FrameLayout(App.instance)))
        // 150 shows as 1.5元, so the red-bag value is counted in hundredths, and a coin balance of
        // 0 shows no text.
        assertEquals(listOf("1.5元"), shown())
        UserManager.addCoin(40)
        assertEquals(listOf("1.5元", "40"), shown())
    }

    @Test
    fun dailyNotificationsAreScheduledAroundTheirHoursAndPost() {
        val wm = WorkManager.getInstance(App.instance) as WorkManagerImpl
        fun enqueued(tag: String) = wm.getWorkInfosByTag(tag).get().filter { it.state == WorkInfo.State.ENQUEUED }
        idleUntil("daily work") { enqueued("NotifyTask").size == 2 }
        assertTrue(enqueued("RainTask").isEmpty())
        val db = Executors.newSingleThreadExecutor()
        // Queries the work database on a separate thread and turns each initial delay into the
        // minute of the day at which it ends.
        val due = enqueued("NotifyTask").map { w ->
            val delay = db.submit<Long> { wm.workDatabase.workSpecDao().getWorkSpec(w.id.toString())!!.initialDelay }.get()
            Calendar.getInstance().apply { timeInMillis += delay }.run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        }
        // Each sorted due time must be within 10 minutes of 600 and 1080, that is 10:00 and 18:00.
        // For example, a delay ending at 10:07 gives 607, which is inside 590 to 610.
        assertTrue(due.toString(), due.sorted().zip(listOf(600, 1080)).all { (d, h) -> d in h - 10..h + 10 })
        // The rain reminder is not among the work enqueued at start, so it is enqueued here by
        // hand to run it.
        val rain = OneTimeWorkRequest.Builder(RedRainNotifyWork::class.java).build()
        wm.enqueue(rain).result.get()
        wm.startWork(enqueued("NotifyTask")[0].id.toString())
        wm.startWork(rain.id.toString())
        idleUntil("reminders") { nm.getNotification(10002) != null && nm.getNotification(10003) != null }
        assertEquals("今日现金红包已到账，快来领取吧！", nm.getNotification(10002)!!.extras.getString("android.text"))
    }

    @Test
    fun deviceChecksPassThroughTheBackendAndStartTheCoreSdksOnce() {
        // The checks the App ran at start must have finished before this test rewrites their
        // inputs.
        idleUntil("checks at start") { prefs.contains("sm_score") && prefs.contains("risk_pass") }
        val core = App.instance.getSharedPreferences("core_sdk", 0)
        // A resumed owner, so observeEvent delivers at once.
        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        }
        var sm: Any? = null
        var at: Any? = null
        observeEvent(owner, DeviceDetectSMEvent) { sm = it }
        observeEvent(owner, DeviceDetectATEvent) { at = it }
        fun deviceInfo(smDid: String, atUuid: String) {
            sm = null; at = null
            core.edit().putString("sm_did", smDid).putString("at_uuid", atUuid).commit()
            // Clearing the app's copies and results makes the next setOaid run both checks again
            // from the core SDK's stored ids.
            prefs.edit().remove("sm_did").remove("at_uuid").remove("sm_score").remove("risk_pass").commit()
            CoreSdk.getInstance().setOaid("oaid")
            idleUntil("checks") { prefs.contains("sm_score") && prefs.contains("risk_pass") }
        }
        // With the flag reset, the ad SDK init below must be logged exactly once across both check
        // runs.
        AppInitializer::class.java.getDeclaredField("initialized").apply { isAccessible = true }.set(AppInitializer, false)
        ShadowLog.clear()
        deviceInfo("", "")
        // Empty ids fail both checks and post false on both events.
        assertEquals(listOf(false, false), listOf(sm, at))
        assertTrue(events().containsAll(listOf("event shuzilm_dt_80", "event at_reject")))
        deviceInfo("SM1", "AT1")
        assertEquals(listOf(true, true), listOf(sm, at))
        assertTrue("event shuzilm_dt_0" in events())
        assertEquals(1, events("AdSdk").count { it.startsWith("init") })
        // Ids already stored, or checks switched off: no check.
        ShadowLog.clear()
        CoreSdk.getInstance().setOaid("oaid")
        idle()
        AppPrefs.setDeviceCheckEnabled(false)
        prefs.edit().remove("sm_did").remove("at_uuid").commit()
        CoreSdk.getInstance().setOaid("oaid")
        idle()
        // Neither run logs an smdid event or stores at_uuid: stored ids skip the check, and so
        // does turning checks off.
        assertTrue(events().none { it.startsWith("event smdid") } && !prefs.contains("at_uuid"))
        var sticky: Any? = null
        observeEvent(owner, DeviceDetectSMEvent, sticky = true) { sticky = it }
        idle()
        // A sticky observer registered late still gets the last value posted, which is true from
        // the passing run.
        assertEquals(true, sticky)
    }

    @Test
    fun blockedUsersAreToldWhyAndCanLeaveTheApp() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val u = Backend.store.users[0]
        // Each call refetches user info, waits until a showing dialog contains text, and returns
        // whether that dialog can be cancelled.
        fun shows(text: String): Boolean {
            UserManager.requestUserInfo()
            idleUntil(text) { latestDialog()?.isShowing == true && text in screen(main) }
            return shadowOf(latestDialog()).isCancelable.also { latestDialog()!!.dismiss() }
        }
        // Dropping every token makes the next user-info request fail as an expired login.
        Backend.store.byToken.clear()
        assertTrue(shows("登录已失效，请重新登录"))
        login()
        u.forbidden = true
        // A forbidden account's dialog cannot be cancelled, while an expired or restricted one
        // can.
        assertFalse(shows("您的账号已被封禁"))
        u.forbidden = false
        u.restricted = true
        assertTrue(shows("您的账号已被限制使用"))
        // Every caller labels the button "退出应用": it leaves the app, forced or not.
        UserManager.requestUserInfo()
        idleUntil("restricted") { latestDialog()?.isShowing == true }
        latestDialog()!!.findViewById<View>(R.id.positive)!!.performClick()
        // The positive button finishes the activity and kills the process, even when the dialog is
        // cancellable.
        assertTrue(main.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun remoteConfigIsStoredAndPaymentConfigRetried() {
        idleUntil("start config") { prefs.contains("nv_no_adur") && prefs.contains("payment_config") && prefs.contains("ip_info") }
        Backend.store.config.apply { put("nv_no_adur", 20); remove("scene_show_interval"); remove("ad_enable") }
        AppPrefs.setSceneShowInterval(99)
        AppPrefs.setAdEnable(false)
        Config.loadConfig()
        // Keys missing from the backend do not keep the local values: the ad limit reads 30
        // instead of 99.
        idleUntil("config") { AppPrefs.getInt("nv_no_adur") == 20 }
        assertEquals(30, AppPrefs.getAdLimit())
        assertFalse(AppPrefs.isAdEnabled())
        // Bad JSON changes nothing.
        AppPrefs.setSceneShowInterval(99)
        val request = Request.Builder().url(BuildConfig.CONFIG_URL).build()
        // A 200 answer with malformed JSON is fed straight to the callback and must leave the
        // limit at 99.
        Config.ConfigCallback().onResponse(client().newCall(request), Response.Builder().request(request)
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").body("{oops".toResponseBody()).build())
        assertEquals(99, AppPrefs.getAdLimit())
        // Payment config: a failed try is repeated 5 s later.
        prefs.edit().remove("payment_config").commit()
        Backend.stop()
        try {
            Config.fetchPaymentConfig()
            idle()
            // A real sleep lets the failed call return on its own thread, and 4900 ms of virtual
            // time is still short of the retry.
            Thread.sleep(300)
            pass(4900)
        } finally {
            Backend.start()
        }
        assertFalse(prefs.contains("payment_config"))
        // The remaining 100 ms reaches 5000, so the retry runs against the restarted backend and
        // stores the config.
        pass(100)
        idleUntil("payment config") { prefs.contains("payment_config") }
    }

    @Test
    fun crashIsReportedThenPassedOn() {
        val crash = IllegalStateException()
        // Calls whatever default handler the app installed over the recorder. It logs a crash
        // event with the exception's simple name and then forwards the same exception.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertTrue("event crash {reason=IllegalStateException}" in events())
        assertTrue(crash in passedOn)
    }
}
