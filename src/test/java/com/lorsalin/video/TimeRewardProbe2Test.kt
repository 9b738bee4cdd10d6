package com.lorsalin.video

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.ui.ReceiveCashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import server.Backend
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

class TimeRewardProbe2Test : AppTest() {
    @Test
    fun probe() {
        val t = LocalDate.now().atTime(10, 59, 53).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        Backend.clock = { t }
        org.robolectric.shadows.ShadowLog.stream = System.out
        try {
            val tk = login()
            for (path in listOf("sdk/task", "task/remote")) {
                val c = java.net.URL("http://127.0.0.1:18480/" + path).openConnection() as java.net.HttpURLConnection
                c.setRequestProperty("token", tk)
                println("PROBEH " + path + " " + c.responseCode + " " + runCatching { c.inputStream.readBytes().toString(Charsets.UTF_8) }.getOrElse { c.errorStream?.readBytes()?.toString(Charsets.UTF_8) }.toString().take(300))
            }
            //ShadowChoreographer.setPaused(true)
            val a = Robolectric.buildActivity(ReceiveCashActivity::class.java, android.content.Intent(App.instance, ReceiveCashActivity::class.java).putExtra("reward", com.lorsalin.video.entity.AppReward(30, 0))).setup().get()
            println("PROBE0 " + texts(a.window.decorView))
            //ShadowChoreographer.setPaused(false)
            val grid = a.findViewById<RecyclerView>(R.id.reward_recycler)!!
            idleUntil("grid", 3000) { println("PROBEX " + com.lorsalin.video.ui.viewmodel.TaskManager.rewardTask.value);  (grid.adapter?.itemCount ?: 0) > 0 }
            println("PROBE1 " + screen(a))
            Backend.clock = { t + 8000 }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            println("PROBE2 " + screen(a))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            idleUntil("reload") { texts(grid).count { it == "可领取" } == 2 }
            println("PROBE3 " + screen(a))
            Backend.store.users[0].timeItems[0] = 6
            Backend.store.users[0].timeItems[1] = 1
            Backend.store.users[0].timeItems[5] = 0
            com.lorsalin.video.ui.viewmodel.TaskManager.requestTasks()
            idleUntil("reload2") { texts(grid).contains("领双倍") }
            grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            idleUntil("dialog") { latestDialog()?.javaClass?.simpleName == "RewardDialog" }
            println("PROBE4 " + screen(a))
            latestDialog()!!.dismiss()
            grid.findViewHolderForAdapterPosition(2)!!.itemView.performClick(); idle()
            println("PROBE5 " + screen(a))
            val bar = a.findViewById<android.view.View>(R.id.app_bar)!!
            println("PROBE5b top " + bar.top + " off " + grid.computeVerticalScrollOffset())
            latestDialog()!!.dismiss()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            println("PROBE6 top " + bar.top + " off " + grid.computeVerticalScrollOffset() + " bal " + (a.findViewById<android.view.View>(R.id.balance)!!.background as? android.graphics.drawable.ColorDrawable)?.color)
        } finally {
            Backend.clock = System::currentTimeMillis
        }
    }
}
