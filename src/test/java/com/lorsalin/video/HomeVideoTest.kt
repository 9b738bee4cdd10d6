package com.lorsalin.video

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.view.CircleProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import server.Backend

class HomeVideoTest : AppTest() {
    private fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    private val ctl by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(); latestDialog()!!.dismiss() } }
    private fun shown() = ctl.get().supportFragmentManager.fragments.filter { it.isVisible }.map { it.tag }

    @Test
    fun ringPaysTwiceThenFullCircleOpensReward() {
        AppPrefs.setOneCircleNotIbu(3) // a new user's ring: 3 s
        login()
        val a = ctl.get()
        assertTrue("视频 1" in texts(a.window.decorView))
        val float = Shadow.extract<ShadowWindowManagerImpl>(a.windowManager).views.first { it.findViewById<View>(R.id.status) != null }
        val ring = float.findViewById<CircleProgressView>(R.id.progress)!!
        val status = float.findViewById<TextView>(R.id.status)!!
        val amount = float.findViewById<TextView>(R.id.amount)!!
        assertEquals("0/3", status.text.toString())
        pass(2)
        assertEquals(2 / 3f, ring.progress, 0.01f)
        ctl.pause(); pass(5); ctl.resume()
        assertEquals(2 / 3f, ring.progress, 0.01f)
        (float as ViewGroup).getChildAt(0).performClick()
        assertEquals("看满3圈后可领取奖励", toast())
        for ((n, paid) in listOf(1 to 28L, 2 to 26L)) {
            pass(2)
            idleUntil("ring $n paid") { amount.text.toString() == "+$paid" }
            assertEquals("$n/3", status.text.toString())
            pass(2)
            assertEquals(0f, ring.progress, 0.01f)
        }
        assertEquals(54L, UserManager.getRedBagValue())
        pass(4)
        assertEquals("3/3", status.text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.video_red)!!.visibility)
        float.getChildAt(0).performClick()
        idleUntil("reward dialog") { latestDialog() is RewardDialog && latestDialog()!!.isShowing }
        latestDialog()!!.findViewById<View>(R.id.main_btn)!!.performClick()
        idleUntil("reset") { status.text.toString() == "0/3" }
        assertTrue(UserManager.getRedBagValue() > 54L)
        assertEquals(View.GONE, a.findViewById<View>(R.id.video_red)!!.visibility)
    }

    @Test
    fun barragesEveryFiveSecondsWhileSwitchedOn() {
        login()
        Backend.store.users[0].let { repeat(3) { _ -> Backend.store.circleReward(it) } }
        val root = ctl.get().findViewById<ViewGroup>(R.id.container)!!.parent as ViewGroup
        root.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(p: View?, c: View?) { println("PROBE add ${c?.javaClass?.simpleName} ${android.os.SystemClock.uptimeMillis()}") }
            override fun onChildViewRemoved(p: View?, c: View?) { println("PROBE rm ${c?.javaClass?.simpleName} ${android.os.SystemClock.uptimeMillis()} " + Throwable().stackTrace.take(12).joinToString(" <- ")) }
        })
        fun barrages() = (0 until root.childCount).count { root.getChildAt(it).findViewById<View>(R.id.content) is TextView }
        val bh = com.lorsalin.video.common.BarrageHelper
        fun f(n: String) = bh.javaClass.getDeclaredField(n).apply { isAccessible = true }.get(bh)
        repeat(20) { idle(); Thread.sleep(100); println("PROBE ${barrages()} loading=${f("loading")} running=${f("isRunning")} list=${(f("barrages") as List<*>).size} views=${(f("views") as List<*>).map { (it as View).parent?.javaClass?.simpleName + ":" + (it as View).visibility }} kids=${(0 until root.childCount).map { root.getChildAt(it).javaClass.simpleName }}") }
        pass(1)
        println("PROBE ${barrages()} loading=${f("loading")} running=${f("isRunning")} list=${(f("barrages") as List<*>).size} job=${f("job")}")
        idleUntil("first barrage") { barrages() == 1 }
        pass(5)
        assertEquals(2, barrages())
        ctl.get().findViewById<SwitchCompat>(R.id.barrage_switch)!!.isChecked = false
        idle()
        assertFalse(AppPrefs.isBarrageEnabled())
        pass(5)
        assertEquals(0, barrages())
    }

    @Test
    fun answerEntranceAndGatedEntries() {
        login()
        val a = ctl.get()
        a.findViewById<View>(R.id.answer_entrance)!!.performClick(); idle()
        assertEquals(listOf("ANSWER"), shown())
        a.findViewById<View>(R.id.answer_close)!!.performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.answer_entrance)!!.visibility)
        a.findViewById<View>(R.id.invite)!!.performClick()
        assertEquals("InviteFriendActivity", shadowOf(a).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))
        a.findViewById<View>(R.id.time_reward)!!.performClick()
        assertEquals("ReceiveCashActivity", shadowOf(a).nextStartedActivity.component!!.shortClassName.substringAfterLast('.'))
    }
}
