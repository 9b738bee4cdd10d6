package com.lorsalin.video

import adsdk.AdSdk
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coinsdk.CoinApi
import com.lorsalin.video.ui.SettingActivity
import com.lorsalin.video.ui.WithdrawalFragment
import com.lorsalin.video.ui.viewmodel.UserManager
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.Backend

class WithdrawalTabTest : AppTest() {
    fun p(tag: String, s: String) = println(("PROBE$tag " + s).replace("\n", " "))
    fun settle() { repeat(4) { Thread.sleep(300); idle() } }
    fun dlg(id: Int) = latestDialog()!!.findViewById<View>(id)!!
    fun dlgText() = texts(latestDialog()?.takeIf { it.isShowing }?.window?.decorView).toString()

    @Test
    fun probe() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("ads") { AdSdk.isInitialized() }
        val tabs = main.findViewById<ViewGroup>(R.id.tab_layout)!!
        (0 until tabs.childCount).map { tabs.getChildAt(it) }.first { it.tag == MainActivity.TAB_WITHDRAWAL }.performClick()
        val f = main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_WITHDRAWAL) as WithdrawalFragment
        val v = f.requireView()
        fun click(id: Int) { v.findViewById<View>(id)!!.performClick(); settle() }
        fun pick(list: Int, i: Int) { v.findViewById<RecyclerView>(list)!!.getChildAt(i).performClick(); idle() }
        idleUntil("tiers") { v.findViewById<View>(R.id.red_bag_condition)!!.visibility == View.VISIBLE }
        val u = Backend.store.users[0]
        u.cash = 100; u.coins = 20
        UserManager.refreshBalance()
        idleUntil("cash") { v.findViewById<TextView>(R.id.red_value)!!.text == "1" }
        click(R.id.withdrawal_coin); p("F1", dlgText() + toast())
        dlg(R.id.positive).performClick(); settle(); p("F2", dlgText() + toast() + UserManager.getCoinValue())
        latestDialog()?.dismiss()
        pick(R.id.coin_recycler_view, 2); click(R.id.withdrawal_coin); p("G1", dlgText() + toast())
        click(R.id.withdrawal_coin); p("G2", dlgText() + toast())
        pick(R.id.red_recycler_view, 1); p("H0", texts(v.findViewById(R.id.red_bag_condition)).toString())
        click(R.id.withdrawal_red); p("H1", dlgText() + toast()); latestDialog()?.dismiss()
        click(R.id.ali_pay_layout); click(R.id.withdrawal_red); p("H2", dlgText())
        dlg(R.id.positive).performClick(); idle(); p("H3", dlgText()); latestDialog()?.dismiss()
        click(R.id.wechat_layout)
        u.videos = 5; u.inc("wx", 3)
        UserManager.refreshBalance(); settle()
        click(R.id.withdrawal_red); p("H4", dlgText() + toast() + u.cash); latestDialog()?.dismiss()
        u.daily["wx"] = 0; u.inc("tier:R50", 2)
        click(R.id.withdrawal_red); p("H5", dlgText() + toast() + u.cash); latestDialog()?.dismiss()
        click(R.id.setting)
        val s = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        settle(); p("S1", screen(s))
        for (id in listOf(R.id.user_agreement, R.id.privacy, R.id.help_center, R.id.about)) {
            s.findViewById<View>(id)!!.performClick(); val i = shadowOf(s).nextStartedActivity; p("S2", "$i ${i.extras?.keySet()?.map { k -> k + "=" + i.extras!!.get(k) }}")
        }
        s.findViewById<View>(R.id.account_unregister)!!.performClick(); idle(); p("S3", dlgText())
        dlg(R.id.negative).performClick(); settle(); p("S4", screen(s) + s.isFinishing + CoinApi.getInstance().token + shadowOf(s).nextStartedActivity + shadowOf(main).nextStartedActivity)
        click(R.id.withdrawal_record); p("S5", dlgText())
    }
}
