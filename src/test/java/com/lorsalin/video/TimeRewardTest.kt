package com.lorsalin.video

import adsdk.AdSdk
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.ui.ReceiveCashActivity
import com.lorsalin.video.ui.viewmodel.UserManager
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.Backend

class TimeRewardTest : AppTest() {
    @Test
    fun probe() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.findViewById<android.view.View>(R.id.time_reward)!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        println("PROBE intent $intent")
        val a = Robolectric.buildActivity(ReceiveCashActivity::class.java, intent).setup().get()
        val grid = a.findViewById<RecyclerView>(R.id.reward_recycler)!!
        idleUntil("grid") { (grid.adapter?.itemCount ?: 0) > 0 }
        grid.measure(1080, 1920); grid.layout(0, 0, 1080, 1920)
        println("PROBE1 " + screen(a))
        idleUntil("ads") { AdSdk.isInitialized() }
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil("dialog") { latestDialog()?.isShowing == true && latestDialog()!!.javaClass.simpleName == "RewardDialog" }
        println("PROBE2 " + screen(a))
        latestDialog()!!.findViewById<android.view.View>(R.id.main_btn)!!.performClick()
        idleUntil("cash") { UserManager.getRedBagValue() > 0 }
        println("PROBE3a " + screen(a) + " toast " + toast() + " ads " + com.lorsalin.video.base.AppPrefs.getInt("action_reward_ad_count"))
        idle()
        println("PROBE3b " + texts(a.window.decorView) + " ads " + com.lorsalin.video.base.AppPrefs.getInt("action_reward_ad_count"))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        idleUntil("reload") { grid.findViewHolderForAdapterPosition(0)?.itemView?.let { texts(it) }?.contains("可领取") == false }
        println("PROBE3c ads " + com.lorsalin.video.base.AppPrefs.getInt("action_reward_ad_count"))
        grid.measure(1080, 1920); grid.layout(0, 0, 1080, 1920)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        println("PROBE4 toast " + toast())
        grid.findViewHolderForAdapterPosition(3)!!.itemView.performClick(); idle()
        println("PROBE5 " + screen(a))
        latestDialog()!!.dismiss(); idle()
        val b = Robolectric.buildActivity(ReceiveCashActivity::class.java, android.content.Intent(main, ReceiveCashActivity::class.java).putExtra("from_out", true).putExtra("reward", com.lorsalin.video.entity.AppReward(30, 0))).setup().get()
        println("PROBE6 " + texts(b.window.decorView))
        val dv = b.window.decorView as android.view.ViewGroup
        println("PROBE6b " + (0 until dv.childCount).map { dv.getChildAt(it).let { v -> v.javaClass.simpleName + ":" + v.visibility + ":" + (v as? android.widget.TextView)?.text } })
        com.lorsalin.video.common.showBalance(b, 0, 50, b.findViewById(R.id.balance)!!)
        println("PROBE6x " + dv.childCount + " scale " + android.animation.ValueAnimator.getDurationScale())
        val bar = b.findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.app_bar)!!
        val bal = b.findViewById<android.view.View>(R.id.balance)!!
        println("PROBE6c " + (bal.background as? android.graphics.drawable.ColorDrawable)?.color + " h=" + bar.height + " range " + bar.totalScrollRange)
        bar.setExpanded(false, false); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        println("PROBE6d " + (bal.background as? android.graphics.drawable.ColorDrawable)?.color)
        b.findViewById<android.view.View>(R.id.rule_entry)!!.performClick(); idle()
        println("PROBE6e " + screen(b))
        latestDialog()!!.dismiss()
        b.onBackPressed()
        println("PROBE7 " + shadowOf(b).nextStartedActivity + " " + b.isFinishing + " main " + App.instance.mainActivity)
        println("PROBE3 " + screen(a) + " cash " + UserManager.getRedBagValue() + " " + Backend.store.users[0].timeItems.toList())
    }
}
