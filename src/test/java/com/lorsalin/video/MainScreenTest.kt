/*
 * Robolectric tests of MainActivity: the four tabs and their badge, the balance view's routes to
 * the withdrawal tab, double back to exit, login prompts while logged out, the start-tab extra,
 * the video red link, invite-code binding and the sign-in pop. main() keeps its controller in ctl,
 * so a later newIntent reaches the same activity. shown() lists the tags of visible fragments to
 * tell which tab is open.
 */
package com.lorsalin.video

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lorsalin.video.common.DeepLinks
import com.lorsalin.video.dialog.BindCodeDialog
import com.lorsalin.video.dialog.CashDialog
import com.lorsalin.video.dialog.LoginDialog
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.flowbus.FlowBus
import com.lorsalin.video.flowbus.TaskRedDotShowEvent
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.view.BalanceView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.Backend

class MainScreenTest : AppTest() {
    private lateinit var ctl: ActivityController<MainActivity>
    private fun main(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { ctl = it }.setup().get().also { idle() }
    private fun tab(a: MainActivity, i: Int) = a.findViewById<ViewGroup>(R.id.tab_layout)!!.getChildAt(i)
    private fun shown(a: MainActivity) = a.supportFragmentManager.fragments.filter { it.isVisible }.map { it.tag }
    private fun click(id: Int) = latestDialog()!!.findViewById<View>(id)!!.performClick().also { idle() }

    @Test
    fun tabsBalanceAndBack() {
        login()
        val a = main()
        // Right after login, the first dialog asks for an invite code; it is closed before the
        // tabs are checked.
        assertTrue(latestDialog() is BindCodeDialog)
        click(R.id.close)
        assertEquals(listOf("视频", "每日答题", "任务", "红包"), (0..3).map { texts(tab(a, it))[0] })
        assertEquals(listOf("VIDEO"), shown(a))
        idleUntil("tasks") { TaskManager.signInfo.value != null }
        // The task tab's badge shows the posted count, 3.
        FlowBus.post(TaskRedDotShowEvent, 3); idle()
        assertEquals(listOf("任务", "3"), texts(tab(a, 2)))
        val bal = a.findViewById<BalanceView>(R.id.balance)!!
        // A new account shows zero cash and 40 coins.
        assertEquals(listOf("0.00元", "40金币"), texts(bal).take(2))
        bal.binding.coinLayout.performClick(); idle()
        // With coins, the coin area opens a CashDialog whose confirm button switches to the
        // withdrawal tab and hides the balance.
        assertTrue(latestDialog() is CashDialog)
        assertTrue("40" in texts(latestDialog()!!.window!!.decorView))
        click(R.id.positive)
        assertEquals(listOf("WITHDRAWAL"), shown(a))
        assertEquals(View.GONE, bal.visibility)
        tab(a, 2).performClick(); idle()
        assertEquals(listOf("TASK"), shown(a))
        assertEquals(View.VISIBLE, bal.visibility)
        // With zero coins, the coin area goes straight to the withdrawal tab with no dialog, and
        // so does the red area from the video tab.
        UserManager.coinLiveData.value = 0L
        bal.binding.coinLayout.performClick(); idle()
        assertEquals(listOf("WITHDRAWAL"), shown(a))
        tab(a, 0).performClick(); idle()
        bal.binding.redLayout.performClick(); idle()
        assertEquals(listOf("WITHDRAWAL"), shown(a))
        // The first back press only shows a toast; the second finishes the activity.
        a.onBackPressed()
        assertEquals("再按一次退出程序", toast())
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun loggedOutTabsAndEntriesAskLoginThenSwitch() {
        val a = main()
        fun logins() = ShadowDialog.getShownDialogs().filter { it is LoginDialog && it.isShowing }
        // Two logged-out clicks leave one login dialog, start no screen and keep the video tab.
        tab(a, 3).performClick()
        a.findViewById<View>(R.id.time_reward)!!.performClick(); idle()
        assertEquals(1, logins().size)
        assertEquals(null, shadowOf(a).nextStartedActivity)
        assertEquals(listOf("VIDEO"), shown(a))
        WeChatStandIn.install()
        logins()[0].findViewById<View>(R.id.positive)!!.performClick()
        // After the WeChat answer, the screen moves to the red-packet tab that was asked for
        // before login.
        WeChatStandIn.answerAuth("wx-code-b")
        idleUntil("red-packet tab") { shown(a) == listOf("WITHDRAWAL") }
    }

    @Test
    fun switchTabExtraAndVideoRedLink() {
        login()
        // KEY_TAB picks the start tab by its tag.
        val a = main(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.KEY_TAB, "TASK"))
        assertEquals(listOf("TASK"), shown(a))
        // The video red link arriving through newIntent opens a RewardDialog with the DVR0001
        // offer.
        ctl.newIntent(Intent().setData(DeepLinks.videoRedUri))
        idleUntil("reward dialog") { latestDialog() is RewardDialog }
        val offer = Backend.store.users[0].offers["DVR0001"]!!
        assertTrue("+${offer.first}" in texts(latestDialog()!!.window!!.decorView))
    }

    @Test
    fun newUserBindsInviteCode() {
        val inviter = Backend.store.login("wx-inviter").first
        login()
        main()
        latestDialog()!!.findViewById<EditText>(R.id.input)!!.setText("NOPE")
        click(R.id.positive)
        idleUntil("illegal toast") { toast() == "邀请码无效" }
        // Clearing app_prefs makes the next main screen show the bind dialog again.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit().clear().commit()
        main()
        latestDialog()!!.findViewById<EditText>(R.id.input)!!.setText(inviter.inviteCode)
        click(R.id.positive)
        idleUntil("bind toast") { toast() == "绑定成功" }
        assertEquals(1, inviter.invitees.size)
    }

    @Test
    fun signPopSignsTodayThenShowsProgress() {
        login()
        val a = main()
        click(R.id.close)
        val root = a.findViewById<View>(R.id.container)!!.parent as ViewGroup
        // The pop is the last TextView with no id added directly to the container's parent.
        fun pop() = (0 until root.childCount).map(root::getChildAt).filterIsInstance<TextView>().lastOrNull { it.id == View.NO_ID }
        idleUntil("sign pop") { pop() != null }
        assertEquals("今日可签到，点击领取奖励", pop()!!.text.toString())
        val tokens = HashMap(Backend.store.byToken)
        Backend.store.byToken.clear() // the session ends: signing fails
        pop()!!.performClick()
        idleUntil("sign failed") { toast() == "签到失败，请稍后重试" }
        // With the tokens restored, the second tap signs in.
        Backend.store.byToken.putAll(tokens)
        pop()!!.performClick()
        idleUntil("signed") { toast() == "签到成功" }
        assertEquals(listOf("TASK"), shown(a))
        assertEquals(1, Backend.store.users[0].signed)
        // Refreshing tasks turns the pop into the streak progress, day one of seven; tapping it
        // removes it.
        TaskManager.requestTasks()
        idleUntil("progress pop") { pop()?.text?.toString() == "连续签到1/7天" }
        pop()!!.performClick(); idle()
        assertEquals(null, pop())
    }
}
