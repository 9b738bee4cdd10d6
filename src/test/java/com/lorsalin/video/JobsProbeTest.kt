package com.lorsalin.video

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.net.DailyNotifyWork
import com.lorsalin.video.ui.viewmodel.UserManager
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.Backend

class JobsProbeTest : AppTest() {
    @Test
    fun probe() {
        val app = App.instance
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val n = shadowOf(nm).getNotification(10001)
        println("PROBEN " + n + " all " + shadowOf(nm).allNotifications.size)
        UserManager.addRedBag(150)
        val v = n!!.contentView.apply(app, FrameLayout(app))
        println("PROBEN2 " + texts(v) + " intent " + shadowOf(n.contentIntent).savedIntent)
        val wm = WorkManager.getInstance(app)
        for (tag in listOf("NotifyTask", "RainTask")) {
            val infos = wm.getWorkInfosByTag(tag).get()
            var out = ""
            Thread { out = infos.map { it.state.toString() + " " + (wm as WorkManagerImpl).workDatabase.workSpecDao().getWorkSpec(it.id.toString())?.let { s -> java.util.Date(s.periodStartTime + s.initialDelay) } }.toString() }.apply { start(); join() }
            println("PROBEW $tag $out")
        }
        ShadowLog.stream = System.out
        println("PROBET now " + java.util.Date())
        val req = OneTimeWorkRequest.Builder(DailyNotifyWork::class.java).build()
        wm.enqueue(req)
        idleUntil("work", 3000) { wm.getWorkInfoById(req.id).get()?.state?.isFinished == true }
        println("PROBEW2 " + wm.getWorkInfoById(req.id).get()?.state + " " + shadowOf(nm).getNotification(10002)?.extras)
        println("PROBEC " + AppPrefs.isAdEnabled() + " pay " + AppPrefs.withdrawalConfig() + " " + app.getSharedPreferences("app_prefs", 0).all)
        ShadowLog.getLogsForTag("Analytics").forEach { println("PROBEL " + it.msg) }
        ShadowLog.getLogsForTag("AdSdk").forEach { println("PROBEA " + it.msg) }
        // forbidden
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        Backend.store.users[0].restricted = true
        UserManager.requestUserInfo()
        idleUntil("dlg") { latestDialog()?.isShowing == true && texts(latestDialog()!!.window!!.decorView).contains("提示") }
        println("PROBEF1 " + screen(main))
        latestDialog()!!.dismiss()
        Backend.store.users[0].forbidden = true
        UserManager.requestUserInfo()
        idleUntil("dlg2") { latestDialog()?.isShowing == true }
        println("PROBEF2 " + screen(main) + " cancelable " + shadowOf(latestDialog()).isCancelable)
        val h = Thread.getDefaultUncaughtExceptionHandler()
        println("PROBEX handler " + h)
        h?.uncaughtException(Thread.currentThread(), IllegalStateException("x"))
        ShadowLog.getLogsForTag("Analytics").filter { "crash" in it.msg }.forEach { println("PROBEL2 " + it.msg) }
    }
}
