package com.lorsalin.video

import adsdk.AdSdk
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.dialog.RewardDialog
import com.lorsalin.video.player.custom.ui.TikTokVideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.Backend
import java.time.Duration

class AnswerTabTest : AppTest() {
    private lateinit var main: MainActivity
    private lateinit var list: RecyclerView

    private fun openTab() {
        login()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        latestDialog()?.dismiss()
        val tabs = main.requireViewById<ViewGroup>(R.id.tab_layout)
        (0 until tabs.childCount).map { tabs.getChildAt(it) }.first { it.tag == MainActivity.TAB_ANSWER }.performClick()
        list = main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_ANSWER)!!.requireView().requireViewById(R.id.recycler_view)
        idleUntil("quiz videos") { (list.adapter?.itemCount ?: 0) > 0 }
    }

    private fun page(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
    private fun video(i: Int) = page(i).requireViewById<TikTokVideoView>(R.id.video_view)
    @Test
    fun rightAnswerIsRewardedAndMovesToTheNextVideo() {
        openTab()
        println("PROBE page ${AppPrefs.answerPage()} ${shadowOf(video(0)).videoPath} ${video(0).isPlaying} ${list.childCount}")
        val texts = listOf(R.id.answer1, R.id.answer2).map { page(0).requireViewById<TextView>(it) }
        println("PROBE ${texts.map { it.text }}")
        idleUntil("ads") { AdSdk.isInitialized() }
        texts[1].performClick()
        println("PROBE toast ${toast()}")
        idleUntil("reward dialog") { latestDialog() is RewardDialog && latestDialog()!!.isShowing }
        println("PROBE " + screen(main))
        val got = mutableListOf<String>()
        com.lorsalin.video.flowbus.observeEvent(main, com.lorsalin.video.flowbus.AnswerNextVideoEvent) { got += "next" }
        com.lorsalin.video.flowbus.observeEvent(main, com.lorsalin.video.flowbus.GotRedAndCoinEvent) { got += "red $it" }
        latestDialog()!!.requireViewById<View>(R.id.main_btn).performClick()
        idleUntil("cash") { Backend.store.users[0].cash > 0 }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("PROBE after " + screen(main) + " first=" + (list.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).findFirstVisibleItemPosition() + " kids=" + list.childCount + " scrollY=" + list.computeVerticalScrollOffset() + " playing0=" + video(0).isPlaying + " cash=" + Backend.store.users[0].cash + got + list.scrollState + " h=" + list.measuredHeight)
    }
}
