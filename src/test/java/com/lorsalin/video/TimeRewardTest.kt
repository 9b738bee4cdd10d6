/*
 * Exercises ReceiveCashActivity, the hourly time-reward screen: its slot grid and the dialogs each
 * status opens, the count-down to the next full hour, the carousel of withdrawal lines, and where
 * back leads depending on how the screen was entered. pay() asks Backend.store for the current
 * quote of slot 0, so expected labels follow the server's pricing rather than fixed amounts. Grid
 * cells are found through the RecyclerView's view holders, which exist only for bound positions.
 * Time moves through pass on the main looper, and the count-down test also pins Backend.clock and
 * restores it in finally.
 */
package com.lorsalin.video

import adsdk.AdSdk
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.ui.ReceiveCashActivity
import com.lorsalin.video.view.CountDownView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.Backend
import server.Record
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/** The time reward screen. */
class TimeRewardTest : AppTest() {
    /**
     * Callers pass other intents to open the screen from another activity's launch or from
     * outside.
     */
    private fun open(intent: Intent = Intent(App.instance, ReceiveCashActivity::class.java)) =
        Robolectric.buildActivity(ReceiveCashActivity::class.java, intent).setup().get()

    /**
     * Returns null while the position has no bound view holder.
     */
    private fun ReceiveCashActivity.item(i: Int): View? =
        findViewById<RecyclerView>(R.id.reward_recycler)!!.findViewHolderForAdapterPosition(i)?.itemView

    private fun ReceiveCashActivity.click(i: Int) = item(i)!!.performClick().also { idle() }

    /**
     * The argument is in milliseconds and moves the paused main looper clock forward.
     */
    private fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(s))

    /** The carousel's lines (Robolectric's ViewAnimator shows another child than the one set last). */
    private fun lines(v: View) = (v as ViewGroup).children.map { (it as TextView).text.toString() }.filter { it.isNotEmpty() }.toSet()

    /** What a claim of a slot pays now, as the grid shows it. */
    private fun pay() = "+" + Backend.store.quote(Backend.store.users[0], 0).first

    @Test
    fun userClaimsTheHourlyRewardFromTheMainScreenEntry() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.time_reward)!!.performClick()
        // Built from the intent MainActivity started, so the screen opens exactly as the entry
        // asked.
        val a = open(shadowOf(main).nextStartedActivity)
        val shown = pay()
        idleUntil("grid") { texts(a.item(0)) == listOf(shown, "可领取") }
        // The claim goes through a reward ad, so the ad SDK must be ready before clicking.
        idleUntil("ad sdk") { AdSdk.isInitialized() }
        a.click(0)
        idleUntil("reward dialog") { dialogTexts().containsAll(listOf("本小时红包已就绪", "立即领取")) }
        latestDialog()!!.findViewById<View>(R.id.main_btn)!!.performClick()
        // The claimed slot shows the cash its claim credited, which is what it showed before.
        val cash = { Backend.store.users[0].cash }
        idleUntil("reload") { texts(a.item(0)) == listOf("+${cash()}", "已领取 下个${pay()}") }
        assertEquals(shown, "+${cash()}")
        // The balance shows cash in yuan with two decimals, for example 30 fen as 0.30元.
        assertTrue(String.format("%.2f元", cash() / 100.0) in texts(a.window.decorView))
        // The claim's reward ad, then the next reward ad 2 s after the credit.
        pass(2000)
        idleUntil("next ad") { AppPrefs.getInt("action_reward_ad_count") == 2 }
    }

    @Test
    fun countDownRunsToTheFullHourFeedsTheDialogAndReloads() {
        // 10:59:30 today, 30 seconds before the next full hour.
        val t = LocalDate.now().atTime(10, 59, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        Backend.clock = { t }
        try {
            login()
            val u = Backend.store.users[0]
            // Status 1 on slot 0 marks it as already claimed.
            u.timeItems[0] = 1
            // Two records feed the carousel: 30 fen of red packet and 50 fen withdrawn, read as
            // 0.3 and 0.5 yuan.
            Backend.store.records += listOf(Record(u, "cash", 30, t), Record(u, "withdraw_cash", 50, t))
            val a = open()
            val carousel = a.findViewById<View>(R.id.carouse)!!
            val countDown = a.findViewById<CountDownView>(R.id.count_down)!!
            // The count-down is in milliseconds and must lie within the 30 seconds left.
            idleUntil("count-down") { countDown.time in 1..30_000 && lines(carousel).isNotEmpty() }
            // Slot 1 is not open yet, so the click opens the in-progress dialog.
            a.click(1)
            // The in-progress dialog follows the screen's count-down; the broadcasts advance every 3 s.
            val before = lines(carousel)
            pass(3000)
            assertTrue(countDown.text.toString() in dialogTexts())
            assertTrue((lines(carousel) - before).isNotEmpty())
            assertTrue(listOf("微信**01 成功提现0.5元", "微信**01 领取了0.3元红包").containsAll(lines(carousel)))
            latestDialog()!!.dismiss()
            Backend.clock = { t + 31_000 }
            pass(30_000)
            // Worked: the clock is now 11:00:01, so about 3,599,000 ms remain to noon and slot 1
            // has become claimable.
            idleUntil("next hour") { texts(a.item(1)) == listOf(pay(), "可领取") && countDown.time in 3_500_000..3_599_000 }
        } finally {
            // Restored so later tests use the real clock again.
            Backend.clock = System::currentTimeMillis
        }
    }

    @Test
    fun gridItemsActByStatus() {
        login()
        // Slot 0 gets status 6, shown as the double offer, slot 1 status 1 (claimed) and slot 5
        // status 0.
        Backend.store.users[0].timeItems.apply { set(0, 6); set(1, 1); set(5, 0) }
        val a = open()
        idleUntil("grid") { texts(a.item(0)) == listOf(pay(), "领双倍") }
        a.click(1)
        assertEquals("您已领取过该奖励", toast())
        a.click(0)
        idleUntil("double dialog") { dialogTexts().containsAll(listOf("恭喜获得翻倍机会", "领取双倍")) }
        latestDialog()!!.dismiss()
        // Something is claimable: no count-down; closing scrolls to it, which collapses the app bar.
        a.click(2)
        // The round dialog leaves out the count-down line while some slot is still claimable.
        assertTrue("本轮奖励" in dialogTexts() && "距离下一轮奖励还有" !in dialogTexts())
        val balance = a.findViewById<View>(R.id.balance)!!
        // Transparent before the dialog closes; one second later the collapsed app bar shows a red
        // background.
        assertEquals(0, (balance.background as ColorDrawable).color)
        latestDialog()!!.dismiss()
        pass(1000)
        assertEquals(0xFFDD0000.toInt(), (balance.background as ColorDrawable).color)
        a.findViewById<View>(R.id.rule_entry)!!.performClick()
        assertTrue("玩法说明" in dialogTexts() && dialogTexts().any { it.startsWith("1. 每个整点可领取一次红包") })
    }

    @Test
    fun entryNeedsLoginAndBackFromOutsideReturnsToTheApp() {
        val out = Intent(App.instance, ReceiveCashActivity::class.java).putExtra("from_out", true)
        // The reward brought from outside flies into the balance bar.
        val a = Robolectric.buildActivity(ReceiveCashActivity::class.java, Intent(out).putExtra("reward", AppReward(30, 0))).create().get()
        assertTrue("+0.3元" in texts(a.window.decorView))
        a.onBackPressed()
        // Back on a from_out screen with no login goes to SplashActivity.
        assertEquals(SplashActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.time_reward)!!.performClick()
        // Without login the entry starts nothing and asks for login first.
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(latestDialog() is com.lorsalin.video.dialog.LoginDialog)
        val b = open(out)
        b.onBackPressed()
        assertTrue(b.isFinishing)
        // Fully set up, a from_out screen goes back to MainActivity and finishes.
        assertEquals(MainActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
        val c = open()
        c.onBackPressed()
        assertTrue(c.isFinishing)
        // Opened from inside the app, back just finishes it and starts nothing.
        assertNull(shadowOf(c).nextStartedActivity)
    }
}
