/*
 * Robolectric tests of RewardDialog on the main screen. The main button pays cash and coins
 * through an ad, and failures reach the result callback as no_reward or close. The red-only link
 * pays cash directly three times before the fourth tap goes through the ad. main() logs in, opens
 * MainActivity and closes its first dialog.
 */
package com.lorsalin.video

import android.view.View
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.flowbus.observeEvent
import com.lorsalin.video.ui.viewmodel.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import server.Backend

class RewardDialogTest : AppTest() {
    private fun main() = login().let {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle(); latestDialog()!!.dismiss() }
    }
    private fun click(id: Int) = latestDialog()!!.findViewById<View>(id)!!.performClick()

    @Test
    fun mainButtonPaysRedAndCoinsThroughTheAd() {
        val a = main()
        var got: AppReward? = null
        observeEvent(a, GotRedAndCoinEvent) { got = it as AppReward }
        a.findViewById<View>(R.id.video_red)!!.performClick()
        idleUntil("reward dialog") { latestDialog() is RewardDialog }
        click(R.id.main_btn)
        idleUntil("reward") { got != null }
        val u = Backend.store.users[0]
        assertTrue(got!!.cash > 0 && got!!.coin > 0)
        // Backend cash equals the reward cash, and backend coins equal the starting 40 plus the
        // reward coins; a 30-coin reward, for example, leaves 70.
        assertEquals(u.cash to u.coins, got!!.cash to 40 + got!!.coin)
        assertEquals(u.cash to u.coins, UserManager.getRedBagValue() to UserManager.getCoinValue())
        // Exactly one DVR reward is recorded.
        assertEquals(1, u.count("DVR"))
    }

    @Test
    fun failuresAndClose() {
        val a = main()
        var r: Result<AppReward>? = null
        RewardDialog(a, "DVR0001", 5000, 180, 6000) { r = it }.show()
        Backend.store.byToken.clear() // the session ends: both reward requests are refused
        click(R.id.main_btn)
        idleUntil("failure") { r != null }
        assertEquals("no_reward", r!!.exceptionOrNull()?.message)
        assertEquals("网络异常，请稍后重试", toast())
        // Nothing is paid, so the balance stays at 0 cash and 40 coins.
        assertEquals(0L to 40L, UserManager.getRedBagValue() to UserManager.getCoinValue())
        // After setMainLayout, close reports a failure with message close.
        RewardDialog(a, "DVR0001", 5000, 180, 6000) { r = it }.setMainLayout().show()
        click(R.id.close)
        assertEquals("close", r!!.exceptionOrNull()?.message)
    }

    @Test
    fun redOnlyLinkIsDirectThreeTimesThenGoesThroughTheAd() {
        val a = main()
        val got = mutableListOf<AppReward>()
        for (i in 1..4) {
            RewardDialog(a, "DVR0001", 5000, 180, 6000) { got += it.getOrThrow() }.show()
            click(R.id.only_red_bag)
            idleUntil("reward $i") { got.size == i }
            // The AppPrefs click counter goes 1, 2, 3, then back to 0 on the fourth tap, as i % 4
            // gives.
            assertEquals(i % 4, AppPrefs.getInt("action_only_red_click_count"))
        }
        // The three direct rewards are the 180 given to the dialog with no coins; the fourth adds
        // coins.
        assertEquals(List(3) { 180L to 0L }, got.take(3).map { it.cash to it.coin })
        assertTrue(got[3].coin > 0)
        assertEquals(Backend.store.users[0].coins, UserManager.getCoinValue())
    }
}
