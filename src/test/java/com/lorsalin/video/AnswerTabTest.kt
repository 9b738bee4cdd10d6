/*
 * Drives MainActivity's answer tab under Robolectric against the loopback backend: each test logs
 * in, opens the tab and waits until the quiz videos are bound. The helpers read the RecyclerView's
 * holders for video views, their shadow play states and the two answer buttons, while settle
 * advances the main looper by one second of virtual time so smooth scrolls and delayed posts
 * finish. The tests cover a rewarded right answer, the guide and an unrewarded wrong answer,
 * paging with play, pause and release, and the fallback when the backend is down.
 */
package com.lorsalin.video

import adsdk.AdSdk
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.dp
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.player.custom.ui.TikTokVideoView
import com.lorsalin.video.ui.adapter.VideoAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.ShadowViewRootImpl
import server.Backend
import java.time.Duration

/** The daily-question tab of MainActivity. */
class AnswerTabTest : AppTest() {
    /**
     * Built lazily, so the controller first appears in openTab after login, where setup is called
     * on it.
     */
    private val ctl by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    private val main get() = ctl.get()
    private val root get() = main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_ANSWER)!!.requireView() as ViewGroup
    private val list get() = root.requireViewById<RecyclerView>(R.id.recycler_view)
    private val refresh get() = root.requireViewById<SmartRefreshLayout>(R.id.refresh_layout)

    private fun openTab() {
        login()
        ctl.setup()
        latestDialog()?.dismiss() // the new user's bind-code prompt
        tab(1)
        val loading = root.requireViewById<View>(R.id.loading)
        assertEquals(View.VISIBLE, loading.visibility)
        // Loading must be gone once a VideoAdapter has bound at least one page.
        idleUntil("quiz videos") { list.adapter is VideoAdapter && list.childCount > 0 }
        assertEquals(View.GONE, loading.visibility)
    }

    private fun tab(i: Int) = main.requireViewById<ViewGroup>(R.id.tab_layout).getChildAt(i).performClick()
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Reports that the window has regained focus. The tests send this after the tab or activity
     * comes back, before expecting playback to resume.
     */
    private fun focus() = Shadow.extract<ShadowViewRootImpl>(main.window.decorView.parent).callWindowFocusChanged(true)
    private fun video(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView.requireViewById<TikTokVideoView>(R.id.video_view)
    private fun state(v: TikTokVideoView) = shadowOf(v).currentVideoState
    private fun quizzes() = (0 until list.adapter!!.itemCount).map { (list.adapter as VideoAdapter).getItem(it).videoUrl.substringAfterLast('/') }
    /**
     * Picks whichever of the two answer buttons does, or does not, match the item's rightAnswer
     * text, depending on right.
     */
    private fun answer(i: Int, right: Boolean) = listOf(R.id.answer1, R.id.answer2)
        .map { list.findViewHolderForAdapterPosition(i)!!.itemView.requireViewById<TextView>(it) }
        .first { (it.text == (list.adapter as VideoAdapter).getItem(i).rightAnswer) == right }

    @Test
    fun rightAnswerIsRewardedByTheBackendAndTheNextVideoPlays() {
        openTab()
        assertEquals(listOf("quiz_1.mp4", "quiz_2.mp4", "quiz_3.mp4"), quizzes())
        // The stored answer page is 2 after the first load, and the paging test sees 4 after
        // load-more and refresh, one step per load.
        assertEquals(2, AppPrefs.answerPage())
        assertTrue(video(0).isPlaying)
        // Waits for the ad SDK before answering, so the reward path runs with ads ready.
        idleUntil("ads") { AdSdk.isInitialized() }
        answer(0, true).performClick()
        assertEquals("回答正确", toast())
        idleUntil("reward dialog") { (latestDialog() as? RewardDialog)?.isShowing == true }
        assertFalse(video(0).isPlaying)
        latestDialog()!!.requireViewById<View>(R.id.main_btn).performClick()
        idleUntil("next video") { settle(); list.findViewHolderForAdapterPosition(1)?.itemView?.top == 0 && video(1).isPlaying }
        val user = Backend.store.users[0]
        // The backend credited exactly the first value of the offer recorded under that id, and
        // that value is positive.
        assertEquals(user.offers["DVQ0001"]!!.first, user.cash)
        assertTrue(user.cash > 0)
    }

    @Test
    fun unansweredEndShowsTheGuideAndAWrongAnswerIsNotRewarded() {
        openTab()
        shadowOf(video(0)).onCompletionListener.onCompletion(null)
        val guide = root.getChildAt(root.childCount - 1) as ImageView
        val right = IntArray(2).also { answer(0, true).getLocationInWindow(it) }
        // The guide sits 30dp above the right answer's window y. For example, a button at y 900
        // gives a top margin of 900 minus 30dp in pixels.
        assertEquals(right[1] - dp(30f).toInt(), (guide.layoutParams as ViewGroup.MarginLayoutParams).topMargin)
        answer(0, false).performClick()
        assertEquals("回答错误", toast())
        assertEquals(View.GONE, guide.visibility)
        // A second answer on the same page is ignored, which the unchanged wrong-answer toast
        // below confirms.
        answer(0, true).performClick() // answered once: ignored
        shadowOf(video(0)).onCompletionListener.onCompletion(null) // answered: no guide
        settle()
        // No new guide was added after answering, so the last child of root is still the first
        // guide.
        assertEquals(guide, root.getChildAt(root.childCount - 1))
        assertEquals("回答错误", toast())
        assertFalse(latestDialog() is RewardDialog)
        assertTrue(Backend.store.users[0].offers.isEmpty())
    }

    @Test
    fun pagingPlaysOnePageReleasesFarOnesPausesAwayAndListsRefresh() {
        openTab()
        refresh.autoLoadMore()
        idleUntil("more videos") { list.adapter!!.itemCount == 6 }
        assertEquals((1..6).map { "quiz_$it.mp4" }, quizzes())
        val first = video(0)
        repeat(2) { list.smoothScrollBy(0, list.height); settle() }
        val third = video(2)
        list.smoothScrollBy(0, list.height)
        settle()
        // After three one-page scrolls, the first page is stopped, the third, one page behind, is
        // only paused, and the fourth plays.
        assertEquals(ShadowVideoView.STOP, state(first))
        assertEquals(ShadowVideoView.PAUSE, state(third))
        assertTrue(video(3).isPlaying)
        tab(2)
        settle()
        assertEquals(ShadowVideoView.PAUSE, state(video(3)))
        focus()
        tab(1)
        settle()
        assertTrue(video(3).isPlaying)
        refresh.autoRefresh()
        idleUntil("refreshed") { settle(); quizzes().firstOrNull() == "quiz_7.mp4" && video(0).isPlaying }
        assertEquals(listOf("quiz_7.mp4", "quiz_8.mp4", "quiz_9.mp4"), quizzes())
        assertEquals(4, AppPrefs.answerPage())
    }

    @Test
    fun withoutBackendRewardFallsBackStaysPausedAndEmptyListRetries() {
        openTab()
        Backend.stop()
        try {
            answer(0, true).performClick()
            idleUntil("reward dialog") { (latestDialog() as? RewardDialog)?.isShowing == true }
            val red = latestDialog()!!.requireViewById<TextView>(R.id.red_bag_value).text.toString()
            // With the backend down, the dialog still shows a value within 4000 to 6000 once the
            // plus sign is stripped.
            assertTrue(red, red.removePrefix("+").toLong() in 4000L..6000L)
            ctl.pause().stop()
            ctl.restart().start().resume()
            focus()
            settle()
            // After the activity's stop and restart, the video stays paused while the reward
            // dialog is still showing.
            assertEquals(ShadowVideoView.PAUSE, state(video(0)))
            latestDialog()!!.dismiss()
            refresh.autoRefresh()
            idleUntil("retry view") { settle(); list.adapter !is VideoAdapter && list.childCount == 1 }
            assertEquals(listOf("加载失败，点击重试"), texts(list))
        } finally {
            // Restarted in finally, so a failure here cannot leave later tests without the
            // backend.
            Backend.start()
        }
        list.getChildAt(0).performClick()
        idleUntil("videos again") { list.adapter is VideoAdapter && list.childCount > 0 }
        // The retry continues from the stored page, so it loads quiz 4 to 6 rather than the first
        // page.
        assertEquals(listOf("quiz_4.mp4", "quiz_5.mp4", "quiz_6.mp4"), quizzes())
    }
}
