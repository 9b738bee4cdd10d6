/*
 * Robolectric tests of MainActivity's video tab: the floating ring that counts watched circles and
 * pays for them, the callback a plain host gets for a full circle, the barrage bubbles, and the
 * tab's entry buttons. Time moves in two ways here. pass and tickUntil move only the main looper's
 * clock, while until also sleeps in real time so that work off the main thread, such as backend
 * replies, can land. freshState resets static fields of CircleFloatView and BarrageHelper, which
 * outlive any one activity. ctl is lazy, so the activity starts only on first use, after login().
 */
package com.lorsalin.video

import adsdk.AdSdk
import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import com.airbnb.lottie.LottieDrawable
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.BarrageHelper
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.ui.CircleFloatView
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.view.CircleProgressView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import server.Backend

/** The video tab. Animations here advance only with the clock (paused Choreographer). */
class HomeVideoTest : AppTest() {
    /**
     * Runs every main-thread task due within the next s simulated seconds; no real time passes.
     */
    private fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * Steps the clock one second at a time while cond is false, for at most 4000 simulated
     * seconds. It never throws, so a condition that never holds shows up only in the until or
     * assertion that follows.
     */
    private fun tickUntil(cond: () -> Boolean) = repeat(4000) { if (!cond()) pass(1) }
    /**
     * Setup waits for the start requests, then closes the latest dialog and fails if there is
     * none.
     */
    private val ctl by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().also { until("start") { requestsDone() }; latestDialog()!!.dismiss() } }
    private fun <T : View> find(id: Int) = ctl.get().findViewById<T>(id)!!
    /**
     * Opens a declared, possibly private field for reflection; the static fields below are read
     * and written with a null receiver.
     */
    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }

    /** idleUntil moving the clock: a paused Choreographer holds main-thread posts until its next frame. */
    private fun until(what: String, cond: () -> Boolean) {
        // A ten-second real-time budget; check throws with the awaited name when it runs out.
        val end = System.currentTimeMillis() + 10_000
        do {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each round moves the clock 20 ms and sleeps 10 ms of real time, so posted frames and
            // background threads both progress; cond is first tested after one round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        } while (!cond())
    }

    @Before
    fun freshState() {
        ShadowChoreographer.setPaused(true)
        // process-wide state that other tests' screens leave behind
        mapOf("circleCount" to 0, "savedProgress" to 0f, "rewardInProgress" to false)
            .forEach { (k, v) -> field(CircleFloatView::class.java, k).set(null, v) }
        // Stops the barrage loop and clears its loading flag and list, so barrage counts start
        // from zero.
        BarrageHelper.stop()
        field(BarrageHelper::class.java, "loading").set(null, false)
        (field(BarrageHelper::class.java, "barrages").get(null) as MutableList<*>).clear()
    }

    @Test
    fun ringPaysTwiceThenFullCircleOpensReward() {
        login()
        val a = ctl.get()
        assertTrue("视频 1" in texts(a.window.decorView))
        // The ring sits in its own window added through the WindowManager, not in the activity's
        // view tree, so it is picked from the shadow window manager's views by its status child.
        val float = Shadow.extract<ShadowWindowManagerImpl>(a.windowManager).views.first { it.findViewById<View>(R.id.status) != null } as ViewGroup
        val ring = float.findViewById<CircleProgressView>(R.id.progress)!!
        val status = float.findViewById<TextView>(R.id.status)!!
        assertEquals("0/3", status.text.toString())
        pass(1800)
        // 1800 simulated seconds fill half the ring.
        assertEquals(0.5f, ring.progress, 0.01f)
        // While the activity is paused for 600 s, the ring keeps its 0.5.
        ctl.pause(); pass(600); ctl.resume()
        assertEquals(0.5f, ring.progress, 0.01f)
        float.getChildAt(0).performClick()
        assertEquals("看满3圈后可领取奖励", toast())
        // Circle one pays 28 and circle two pays 26; each payment arrives off the main thread,
        // hence until.
        for ((n, paid) in listOf(1 to 28L, 2 to 26L)) {
            tickUntil { status.text.toString() == "$n/3" }
            until("ring $n paid") { float.findViewById<TextView>(R.id.amount)!!.text.toString() == "+$paid" }
            // Robolectric reports every window GONE, so Lottie waits for a visible drawable: show it.
            val bag = float.findViewById<ImageView>(R.id.red_bag)!!
            until("animation loaded") { bag.drawable is LottieDrawable }
            bag.drawable.setVisible(true, false)
            // Two more seconds let the shown animation run out, after which the ring is empty
            // again.
            pass(2)
            assertEquals(0f, ring.progress, 0.002f)
        }
        // 28 + 26 = 54 is the red-bag balance after two paid circles.
        assertEquals(54L, UserManager.getRedBagValue())
        tickUntil { status.text.toString() == "3/3" }
        val videoRed = find<View>(R.id.video_red)
        until("video red entry") { videoRed.visibility == View.VISIBLE } // the feed ad is polled on real time
        // After three circles, the same click that gave the toast opens the RewardDialog.
        float.getChildAt(0).performClick()
        until("reward dialog") { latestDialog() is RewardDialog && latestDialog()!!.isShowing }
        val offer = Backend.store.users[0].offers["VC0002"]!!
        assertTrue("+${offer.first}" in texts(latestDialog()!!.window!!.decorView))
        latestDialog()!!.findViewById<View>(R.id.main_btn)!!.performClick()
        // Claiming resets the count, sets the balance to the backend cash and hides the video red
        // entry.
        until("reset") { status.text.toString() == "0/3" }
        assertEquals(Backend.store.users[0].cash, UserManager.getRedBagValue())
        assertEquals(View.GONE, videoRed.visibility)
    }

    @Test
    fun fullCircleOfAPlainActivityHostPaysItsCallback() {
        login()
        // The host is a bare Activity, not a FragmentActivity, so the reward reaches the lambda
        // given to CircleFloatView.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        var paid: AppReward? = null
        val circle = CircleFloatView(host, false) { paid = it }
        // The dialog shows on the app screen on top.
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        until("ads") { AdSdk.isInitialized() }
        // Three circles and a reward in progress are written directly, skipping playback.
        field(CircleFloatView::class.java, "circleCount").set(null, 3)
        field(CircleFloatView::class.java, "rewardInProgress").set(null, true)
        circle.onFullCircleClicked()
        until("reward dialog") { latestDialog() is RewardDialog && latestDialog()!!.isShowing }
        latestDialog()!!.findViewById<View>(R.id.main_btn)!!.performClick()
        until("paid") { paid != null }
        // Paying the callback also clears rewardInProgress.
        assertFalse(field(CircleFloatView::class.java, "rewardInProgress").get(null) as Boolean)
    }

    @Test
    fun barragesEveryFiveSecondsWhileSwitchedOn() {
        login()
        Backend.store.users[0].let { repeat(3) { _ -> Backend.store.circleReward(it) } }
        val root = find<View>(R.id.container).parent as ViewGroup
        // Barrages are children of the container's parent, each recognised by a TextView with id
        // content.
        fun barrages() = (0 until root.childCount).count { root.getChildAt(it).findViewById<View>(R.id.content) is TextView }
        until("first barrage") { barrages() == 1 }
        val first = System.currentTimeMillis()
        until("second barrage") { barrages() == 2 } // its delay runs off the main looper, on real time
        // Slightly under five seconds, leaving room for timer jitter.
        assertTrue(System.currentTimeMillis() - first > 4500)
        find<SwitchCompat>(R.id.barrage_switch).isChecked = false
        // One second lets the switch listener store the setting; five more clear every bubble.
        pass(1)
        assertFalse(AppPrefs.isBarrageEnabled())
        pass(5)
        assertEquals(0, barrages())
    }

    @Test
    fun answerEntranceAndEntries() {
        login()
        val a = ctl.get()
        // pass(1) lets the fragment transaction commit.
        find<View>(R.id.answer_entrance).performClick(); pass(1)
        assertEquals(listOf("ANSWER"), a.supportFragmentManager.fragments.filter { !it.isHidden }.map { it.tag })
        find<View>(R.id.answer_close).performClick()
        assertEquals(View.GONE, find<View>(R.id.answer_entrance).visibility)
        // nextStartedActivity pops one intent at a time, so each check sees what the click just
        // before it started.
        find<View>(R.id.invite).performClick()
        assertEquals(".ui.InviteFriendActivity", shadowOf(a).nextStartedActivity.component!!.shortClassName)
        find<View>(R.id.time_reward).performClick()
        assertEquals(".ui.ReceiveCashActivity", shadowOf(a).nextStartedActivity.component!!.shortClassName)
    }
}
