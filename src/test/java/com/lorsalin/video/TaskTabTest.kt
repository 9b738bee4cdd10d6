/*
 * Drives MainActivity's task tab, the standalone SignFragment page and TaskManager's list rules
 * against the in-process Backend, checking both the views and the server-side store after each
 * step. Screens are built inside loaded, which plants a marker in TaskManager.rewardTask and waits
 * until a load replaces it, so assertions run only after the tasks request has answered. Tests
 * change the current user's counters directly on the backend, click rows found by their text, then
 * wait for a dialog, a toast or a reloaded label. TaskManager, UserManager and Backend are shared
 * singletons, so within a test each step sees what the earlier ones left.
 */
package com.lorsalin.video

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.base.EmptyAdapter
import com.lorsalin.video.entity.AppReward
import com.lorsalin.video.entity.AppTask
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.dialog.SignRewardDialog
import com.lorsalin.video.dialog.SignRuleDialog
import com.lorsalin.video.flowbus.GotRedAndCoinEvent
import com.lorsalin.video.flowbus.TaskRedDotShowEvent
import com.lorsalin.video.flowbus.observeEvent
import com.lorsalin.video.ui.SignFragment
import com.lorsalin.video.ui.viewmodel.TaskManager
import com.lorsalin.video.ui.viewmodel.UserManager
import com.lorsalin.video.view.HighlightView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import server.Backend
import server.Req
import server.Routes
import server.Wrap
import java.time.Duration

/** The task tab (tasks, coin card, sign-in row), the sign page and TaskManager's rules. */
class TaskTabTest : AppTest() {
    /**
     * Read on every access, so it always follows whichever user was added to the store last.
     */
    private val user get() = Backend.store.users.last()

    /** Runs [start] and waits for the TaskManager load it starts to end (it always sets rewardTask last). */
    private fun loaded(start: () -> Unit) {
        // A fresh instance compared by identity (!==) below, so any assignment by a load ends the
        // wait, even one equal in content.
        val mark = AppTask()
        TaskManager.rewardTask.value = mark
        start()
        idleUntil("tasks") { TaskManager.rewardTask.value !== mark }
        // Five 20 ms sleeps, each followed by draining the main looper, give work finished on
        // other threads time to post back; these are fixed bounds, not a handshake.
        repeat(5) { Thread.sleep(20); idle() } // loads started alongside land too
    }

    /** MainActivity opened on the task tab (a tap on the tab would also sign today through the sign pop). */
    private fun taskTab(): MainActivity {
        // The extra selects the tab at launch, so no tab click runs.
        val i = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.KEY_TAB, "TASK")
        lateinit var a: MainActivity
        // lateinit filled inside the lambda, because loaded returns nothing.
        loaded { a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get() }
        // The ?. makes this a no-op when no dialog is showing.
        latestDialog()?.dismiss() // the new user's invite-code dialog
        return a
    }

    private fun signPage(): Activity {
        // Cleared first so the page is filled by this load's answer, not by sign data left from an
        // earlier step.
        TaskManager.signInfo.value = null
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow attaches the fragment synchronously, so its view and first request exist
        // before loaded starts waiting.
        loaded { host.supportFragmentManager.beginTransaction().add(android.R.id.content, SignFragment()).commitNow() }
        return host
    }

    private fun Activity.rv(id: Int) = findViewById<RecyclerView>(id)!!
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Only laid-out children are searched; first throws NoSuchElementException when no row holds
     * the text.
     */
    private fun RecyclerView.row(text: String) = children.first { text in texts(it) }
    /**
     * A guide is counted as a window-level child of the decor view whose first child is a
     * HighlightView.
     */
    private fun guides(a: Activity) = (a.window.decorView as ViewGroup).children.count { (it as? ViewGroup)?.getChildAt(0) is HighlightView }
    /**
     * Advances the paused main looper by 300 ms so delayed posts, such as the guide, get to run.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    /**
     * Both class and isShowing must hold, so a dialog already dismissed does not end the wait.
     */
    private fun <T> waitDialog(type: Class<T>) = idleUntil(type.simpleName) { type.isInstance(latestDialog()) && latestDialog()!!.isShowing }

    @Test
    fun userSignsTodayInAndCompletesATask() {
        login()
        user.inc("circles") // "转满1圈" done, its reward not claimed
        val coins = user.coins
        val a = taskTab()
        // Before signing: the day number reads 1 and progress 0 of 7.
        assertEquals(listOf("1", "已签到0/7天"), listOf(a.text(R.id.sign_day), a.text(R.id.sign_progress)))

        a.rv(R.id.sign_recycler).row("1日").performClick()
        waitDialog(SignRewardDialog::class.java)
        assertTrue("签到成功" in dialogTexts())
        idleUntil("reload") { a.text(R.id.sign_progress) == "已签到1/7天" }
        // Day 1 of the sign-in row pays 100 coins, checked on the server and in UserManager's
        // cache.
        assertEquals(coins + 100, user.coins)
        assertEquals(user.coins, UserManager.getCoinValue())

        a.rv(R.id.recycler_view).row("转满1圈").performClick()
        waitDialog(RewardDialog::class.java)
        // The offer is a Triple whose third entry is the coin amount the reward dialog shows.
        val offer = user.offers["DVC10001"]!!
        assertTrue(dialogTexts().containsAll(listOf("+2000", "+${offer.third}")))
        latestDialog()!!.findViewById<View>(R.id.main_btn)!!.performClick()
        // A completed task is moved to the end of the filtered list and marked unavailable.
        idleUntil("task done") { TaskManager.filteredTasks.value!!.last().run { taskCode == "DVC10001" && !isAvailable } }
        // Worked: the 100 sign-in coins and this claim add 2100 to the starting coins, and cash
        // ends at 2000.
        assertEquals(listOf(2000L, coins + 2100), listOf(user.cash, user.coins))
        assertEquals(listOf(user.cash, user.coins), listOf(UserManager.getRedBagValue(), UserManager.getCoinValue()))
    }

    @Test
    fun failedLoadRetriesAndCoinCardGrantsCoins() {
        login()
        Backend.reset() // the session is unknown: both loads fail
        val a = taskTab()
        val rv = a.rv(R.id.recycler_view)
        // With both loads failed the list holds EmptyAdapter's retry row and the sign-in row is
        // hidden.
        assertTrue(rv.adapter is EmptyAdapter)
        assertEquals(View.GONE, a.findViewById<View>(R.id.sign_layout)!!.visibility)

        login()
        // Logging in again gives the retry a valid session; three DVG views give the card its 3/10
        // progress.
        user.inc("DVG", 3)
        // Taken before the reload, which replaces the adapter and its rows.
        val retry = rv.getChildAt(0)
        loaded { retry.performClick() }
        val card = texts(rv.getChildAt(0))
        // The same list handed to the observer again (as to a view made anew) keeps the card.
        TaskManager.filteredTasks.value = TaskManager.filteredTasks.value
        idle()
        assertEquals(card, texts(rv.getChildAt(0)))
        val coins = user.coins
        val announced = mutableListOf<Any?>()
        // Collects every GotRedAndCoinEvent while the activity lives, to compare with the credit
        // below.
        observeEvent(a, GotRedAndCoinEvent) { announced += it }
        rv.getChildAt(0).performClick()
        idleUntil("coins") { UserManager.getCoinValue() > coins }
        val got = user.coins - coins
        // The card pays exactly the AD_REWARD offer's coin amount.
        assertEquals(user.offers["AD_REWARD"]!!.third, got)
        assertTrue(card.containsAll(listOf("看视频领金币", "+$got", "完成可得${got}金币 (3/10)")))
        assertEquals(user.coins, UserManager.getCoinValue())
        // While the card shows, no task whose code starts with DVG is in the filtered list.
        assertTrue(TaskManager.filteredTasks.value!!.none { it.taskCode.startsWith("DVG") })
        // AppReward's first value is cash in fen and the second coins, so this is a coins-only
        // announcement.
        assertEquals(listOf(AppReward(0, got)), announced)

        user.daily["DVG"] = 10 // at target: no coin card, and DVG0001 is not listed either
        loaded { TaskManager.requestTasks() }
        assertTrue(texts(rv).none { it == "看视频领金币" })
    }

    @Test
    fun signRowGuideRulesRefusalsAndUnfinishedTask() {
        login()
        val a = taskTab()
        // The guide is posted with a delay; one 300 ms step lets it appear.
        later()
        assertEquals(1, guides(a))
        loaded { TaskManager.requestTasks() }
        later()
        assertEquals(1, guides(a)) // once

        a.findViewById<View>(R.id.rule)!!.performClick()
        waitDialog(SignRuleDialog::class.java)
        latestDialog()!!.dismiss()

        Backend.store.sign(user, null) // signed elsewhere: the row still offers day 1
        a.rv(R.id.sign_recycler).row("1日").performClick()
        // The server refuses because today is already signed there, and the client shows its
        // request-failure toast.
        idleUntil("refusal") { toast() == "请求失败，请稍后重试" }
        a.rv(R.id.sign_recycler).row("2日").performClick()
        // Checked without waiting, so this refusal comes from the client's own state with no
        // request.
        assertEquals("还没到签到时间", toast())

        a.rv(R.id.recycler_view).row("转满1圈").performClick()
        idle()
        // An unfinished task sends the user to the VIDEO fragment instead of opening a reward
        // dialog.
        assertTrue(a.supportFragmentManager.findFragmentByTag("VIDEO")!!.isVisible)
    }

    @Test
    fun signPageClaimsTheDaysReward() {
        login()
        val coins = user.coins
        val a = signPage()
        // The sign page shows progress without the prefix used on the task tab.
        assertEquals("0/7", a.text(R.id.sign_progress))
        a.rv(R.id.recycler_view).row("1日").performClick()
        waitDialog(SignRewardDialog::class.java)
        idleUntil("reload") { a.text(R.id.sign_progress) == "1/7" }
        // As on the task tab, day 1 pays 100 coins.
        assertEquals(coins + 100, user.coins)
    }

    @Test
    fun signPageRetryGuideAndRefusals() {
        // Built before login: the load fails, so the list shows EmptyAdapter's retry row.
        val a = signPage()
        val rv = a.rv(R.id.recycler_view)
        assertEquals("0/6", a.text(R.id.sign_progress))
        assertTrue(rv.adapter is EmptyAdapter)

        login()
        user.signed = 6 // day 7, the last, is claimable today
        // Last signed yesterday, so today is the next day in the cycle.
        user.lastSign = Backend.store.today().minusDays(1)
        val retry = rv.getChildAt(0)
        loaded { retry.performClick() }
        later()
        assertEquals(1, guides(a))
        // A day that cannot be claimed yet answers with a toast and also removes the guide.
        rv.row("2日").performClick()
        assertEquals("暂不可领取", toast())
        assertEquals(0, guides(a))
        loaded { TaskManager.requestTasks() }
        later()
        assertEquals(0, guides(a)) // once

        Backend.store.sign(user, null)
        rv.row("7日").performClick()
        // Already signed on the server, so this claim is refused with the contact-support toast.
        idleUntil("refusal") { toast() == "领取失败，请联系客服" }
        // Closing the screen (it takes the window away) stops the wobble of the claimable day's badge.
        ShadowChoreographer.setPaused(true) // animations move with the clock only, as on a device
        // Reassigning the same value rebinds the rows, so the badge's animator restarts under the
        // paused choreographer.
        TaskManager.signInfo.value = TaskManager.signInfo.value
        later()
        // The badge keeps its running ValueAnimator in its tag.
        val wobble = rv.row("7日").findViewById<View>(R.id.reward_badge)!!.tag as ValueAnimator
        assertTrue(wobble.isRunning)
        // Removing the decor view detaches the window's views, which is what stops the animator.
        a.windowManager.removeViewImmediate(a.window.decorView)
        assertFalse(wobble.isRunning)
    }

    @Test
    fun taskManagerFiltersSortsCountsAndHides() {
        login()
        user.claimed += "DVC10001" // claimed: hidden
        user.daily["DVG"] = 10 // DVG0001 done for today
        val owner = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dots = mutableListOf<Int>()
        // Each TaskRedDotShowEvent carries the count of tasks the red dot stands for; only the
        // last one is checked.
        observeEvent(owner, TaskRedDotShowEvent) { dots += it as Int }
        // Gives each LiveData an active observer for the owner's lifetime.
        listOf(TaskManager.filteredTasks, TaskManager.dvgTask, TaskManager.dvrTask).forEach { it.observe(owner) {} }
        loaded { TaskManager.requestTasks() }
        val codes = { TaskManager.filteredTasks.value!!.map { it.taskCode } }
        // Builds the codes DVC10001 to DVC10005, DVG10001 to DVG10005 and DVR10001 to DVR10005.
        val (dvc, dvg, dvr) = listOf("DVC1000", "DVG1000", "DVR1000").map { p -> (1..5).map { "$p$it" } }
        // hidden codes and display-type-1 tasks out, available first in server order
        assertEquals(dvc.drop(1) + dvg + dvr + "DVG0001", codes())
        assertEquals(null, TaskManager.dvgTask.value)
        // not done, outside the centre's codes (DVQ0001 and VC0002 count though not listed)
        assertEquals(16, dots.last())

        // Completing DVC10002 moves it behind DVG0001 and lowers the dot count from 16 to 15.
        TaskManager.completeTask(TaskManager.filteredTasks.value!![0])
        idle()
        assertEquals(dvc.drop(2) + dvg + dvr + "DVG0001" + "DVC10002", codes())
        assertEquals(15, dots.last())

        TaskManager.hideDvgTasks()
        TaskManager.hideDvrTasks()
        idle()
        // Hiding both groups removes the ten DVG and DVR codes and DVG0001, which leaves the count
        // at 5.
        assertEquals(dvc.drop(2) + "DVC10002", codes())
        assertEquals(null, TaskManager.dvrTask.value)
        assertEquals(5, dots.last())

        // The app's remote task lists fewer time slots than the centre's: the others keep their amounts.
        @Suppress("UNCHECKED_CAST")
        val routes = Backend::class.java.getDeclaredField("routes").apply { isAccessible = true }.get(Backend) as MutableList<Triple<String, Wrap, (Req) -> Any?>>
        // Inserted at the front of the list, ahead of the default GET /task/remote route.
        routes.add(0, Triple("GET /task/remote", Wrap.RESULT) { r ->
            val answer = Routes.taskResponse(r.user, center = false)
            val tasks = ((answer["taskList"] as Map<*, *>)["tasks"] as List<Map<String, Any?>>).map {
                // Only DVT0001 is changed: its reward list is cut to the first slot.
                if (it["taskCode"] == "DVT0001") it + ("rewardList" to (it["rewardList"] as List<*>).take(1)) else it
            }
            answer + ("taskList" to mapOf("tasks" to tasks))
        })
        try {
            loaded { TaskManager.requestTasks() }
        } finally {
            // Removed in finally so later steps and tests see the default routes again even if the
            // load fails.
            routes.removeAt(0)
        }
        // After the merge, rewardTask lists as many slots as the user's timeItems, not the single
        // slot the app's list gave.
        assertEquals(user.timeItems.size, TaskManager.rewardTask.value!!.rewardList.size)
    }
}
