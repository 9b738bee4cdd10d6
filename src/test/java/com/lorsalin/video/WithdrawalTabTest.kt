/*
 * Drives the red-packet tab of MainActivity: cash and coin tier withdrawals, each refusal the
 * client or the backend gives, Alipay binding, the records page and SettingActivity. openTab sets
 * the balances directly on the backend user, then starts MainActivity, switches to the tab through
 * the tab view tagged TAB_WITHDRAWAL and waits until the coin value and both six-row tier lists
 * are shown. Helpers then search only inside that fragment's view. expect clicks a button, waits
 * for a dialog holding a text, closes it and gives the refresh that follows time to land, so the
 * next step reads new balances.
 */
package com.lorsalin.video

import adsdk.AdSdk
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import coinsdk.CoinApi
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.ui.SettingActivity
import com.lorsalin.video.ui.WithdrawalRecordActivity
import com.lorsalin.video.ui.viewmodel.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.Backend

/** The red-packet tab (WithdrawalFragment), its records and SettingActivity. */
class WithdrawalTabTest : AppTest() {
    private lateinit var main: MainActivity
    private lateinit var tab: View
    private val user get() = Backend.store.users[0]

    /** Logs in, sets the server balances and opens the red-packet tab with both tier lists loaded. */
    private fun openTab(cash: Long = 0, coins: Long = 40, videos: Int = 0) {
        login()
        // Set before MainActivity is built, so the first load already reads these values.
        user.cash = cash; user.coins = coins; user.videos = videos
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("ads") { AdSdk.isInitialized() }
        val tabs = main.findViewById<ViewGroup>(R.id.tab_layout)!!
        (0 until tabs.childCount).map { tabs.getChildAt(it) }.first { it.tag == MainActivity.TAB_WITHDRAWAL }.performClick()
        tab = main.supportFragmentManager.findFragmentByTag(MainActivity.TAB_WITHDRAWAL)!!.requireView()
        idleUntil("tab") {
            // Ready only once both tier lists have laid out six rows and the get-more-coins entry
            // is visible.
            text(R.id.coin_value) == "$coins" && rows(R.id.red_recycler_view) == 6 && rows(R.id.coin_recycler_view) == 6 &&
                tab.findViewById<View>(R.id.get_more_coin)!!.isVisible
        }
    }

    private fun text(id: Int) = tab.findViewById<TextView>(id)!!.text.toString()
    /**
     * childCount counts laid-out rows only, which here is all six tiers.
     */
    private fun rows(id: Int) = tab.findViewById<RecyclerView>(id)!!.childCount
    private fun click(id: Int) { tab.findViewById<View>(id)!!.performClick(); idle() }
    private fun pick(list: Int, i: Int) { tab.findViewById<RecyclerView>(list)!!.getChildAt(i).performClick(); idle() }
    private fun dlg(id: Int) = latestDialog()!!.findViewById<View>(id)!!
    private fun awaitDialog(text: String) = idleUntil(text) { dialogTexts().any { text in it } }
    /** Clicks [id], waits for the dialog that says [text], closes it and lets the refresh that follows land. */
    private fun expect(id: Int, text: String) {
        click(id); awaitDialog(text); latestDialog()!!.dismiss()
        // Three 100 ms sleeps, each followed by draining the main looper, for the refresh after
        // the dialog.
        repeat(3) { Thread.sleep(100); idle() }
    }

    @Test
    fun withdrawsCashAndCoinTiersThenSeesRecords() {
        openTab(cash = 100, videos = 5)
        assertEquals(listOf("微信用户1001", "Lv.1"), texts(tab).take(2))
        // Cash is in fen: 100 reads as 1 yuan.
        assertEquals("1", text(R.id.red_value))
        // Worked: 40 coins read as 0.4 yuan.
        assertEquals("=0.4元", text(R.id.coin_yuan))
        assertEquals("余额满0.3元可提现（当前1元）", text(R.id.red_bag_condition_desc))
        assertTrue(tab.findViewById<RadioButton>(R.id.wechat_choose_btn)!!.isChecked)
        // The newcomer tiers (first, selected) answer with the newcomer dialog while tasks remain.
        expect(R.id.withdrawal_red, "新人提现已到账微信")
        // Worked: 100 fen minus the 30 fen newcomer tier leaves 70, shown as 0.7.
        idleUntil("cash refreshed") { text(R.id.red_value) == "0.7" }
        expect(R.id.withdrawal_coin, "新人提现已到账微信")
        // The coin tier took 30 of the 40 coins, leaving 10.
        idleUntil("coins refreshed") { text(R.id.coin_value) == "10" }
        pick(R.id.red_recycler_view, 1)
        // Tier 1 asks for five watched videos, and openTab set five.
        assertEquals("观看5个视频可提现（已看5个）", text(R.id.red_bag_condition_desc))
        click(R.id.withdrawal_red)
        awaitDialog("¥0.5")
        // Three withdrawals so far raise the saved counter to 3.
        idleUntil("counter") { AppPrefs.getInt("action_withdrawal_count") == 3 }

        click(R.id.withdrawal_record)
        val records = Robolectric.buildActivity(WithdrawalRecordActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = records.findViewById<RecyclerView>(R.id.recycler_view)!!
        idleUntil("records") { list.childCount == 3 }
        // Records are listed newest first: 0.50 cash, then 0.30 coins, then 0.30 cash.
        assertEquals(listOf("现金提现-微信", "0.50元", "金币提现-微信", "0.30元", "现金提现-微信", "0.30元"),
            texts(list).filter { "提现-" in it || "元" in it })
    }

    @Test
    fun cashWithdrawalRefusals() {
        openTab(cash = 10000, videos = 5)
        // Tier 2 asks for sign-ins on three days, and only one is done.
        pick(R.id.red_recycler_view, 2)
        expect(R.id.withdrawal_red, "累计3天可提现（已完成1天）")
        click(R.id.ali_pay_layout)
        click(R.id.withdrawal_red)
        // With no Alipay account bound, withdrawing asks for one before any request.
        assertEquals(listOf("请输入支付宝账号", "确定"), dialogTexts())
        dlg(R.id.positive).performClick()
        assertEquals("填写支付宝账号", dialogTexts()[1])
        latestDialog()!!.dismiss()
        click(R.id.wechat_layout)
        // Refusals of the backend: WeChat limit, tier limit, anything else.
        pick(R.id.red_recycler_view, 0)
        // Three WeChat withdrawals today hit the WeChat limit on the server.
        user.inc("wx", 3)
        expect(R.id.withdrawal_red, "微信提现已达上限")
        // With the WeChat count reset, marking R30 as used hits the tier limit instead.
        user.daily["wx"] = 0; user.usedTiers += "R30"
        expect(R.id.withdrawal_red, "今日提现次数已达上限")
        pick(R.id.red_recycler_view, 1)
        // Changed on the server only, so the client still sends the request and gets the generic
        // failure.
        user.cash = 10
        expect(R.id.withdrawal_red, "提现失败，请稍后重试")
        // The balance is now 10 fen, below the 0.3 yuan tier.
        assertEquals("0.1", text(R.id.red_value))
        // This time the client refuses before any request.
        expect(R.id.withdrawal_red, "余额不足")
        // None of the refusals created a record.
        assertTrue(Backend.store.records.isEmpty())
    }

    @Test
    fun coinRefusalsAndGettingMoreCoins() {
        openTab(coins = 20)
        click(R.id.withdrawal_coin)
        // 20 coins fall short of the 0.3 yuan coin tier.
        assertEquals("金币不足以兑换¥0.3，看视频赚更多金币吧", dialogTexts()[2])
        latestDialog()!!.dismiss()
        click(R.id.get_more_coin)
        awaitDialog("恭喜获得金币")
        val coins = text(R.id.coin_value).toLong()
        assertTrue(coins > 20)
        val first = latestDialog()!!
        dlg(R.id.more_btn).performClick()
        // The second button grants one more reward, shown in a new dialog that replaces the first.
        idleUntil("second reward") { latestDialog() !== first && !first.isShowing && text(R.id.coin_value).toLong() > coins }
        latestDialog()!!.dismiss()
        // G100 lies above the first open tier (G30): the selection moves to G30.
        pick(R.id.coin_recycler_view, 2)
        click(R.id.withdrawal_coin)
        assertEquals("请先提现已开放的档位", toast())
        // After the refusal the first tier row is selected.
        assertTrue(tab.findViewById<RecyclerView>(R.id.coin_recycler_view)!!.getChildAt(0).isSelected)
        expect(R.id.withdrawal_coin, "新人提现已到账微信")
        pick(R.id.coin_recycler_view, 0)
        click(R.id.withdrawal_coin)
        // Tier 0 of the coin list is closed.
        assertEquals("金币提现暂未开放", toast())
    }

    @Test
    fun bindsAlipay() {
        openTab()
        click(R.id.ali_pay_btn)
        dlg(R.id.positive).performClick()
        assertEquals("请输入支付宝账号", toast())
        (dlg(R.id.input) as EditText).setText("a@b.c")
        dlg(R.id.positive).performClick()
        // Each empty field is refused by a toast before any request.
        assertEquals("请输入真实姓名", toast())
        (dlg(R.id.input2) as EditText).setText(" ")
        dlg(R.id.positive).performClick()
        assertEquals(listOf("✕", "确认收款账号", "a@b.c", "修改", "确认"), dialogTexts())
        val confirm = latestDialog()!!
        // The backend refuses a blank name: the dialog stays for another try.
        dlg(R.id.positive).performClick()
        idleUntil("save failed") { toast() == "保存失败" }
        assertTrue(confirm.isShowing)
        // The negative button goes back to the form so the name can be changed.
        dlg(R.id.negative).performClick()
        (dlg(R.id.input2) as EditText).setText("张三")
        dlg(R.id.positive).performClick()
        // The first click submits the form, the second confirms the account.
        dlg(R.id.positive).performClick()
        idleUntil("saved") { toast() == "保存成功" && text(R.id.ali_pay_account) == "a@b.c" }
        assertFalse(latestDialog()!!.isShowing)
        assertEquals("张三", user.aliName)
    }

    @Test
    fun settingsOpensPagesUnregistersAndLogsOut() {
        openTab(cash = 50)
        click(R.id.setting)
        val setting = Robolectric.buildActivity(SettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        assertEquals(listOf("微信用户1001", "1"), texts(setting.window.decorView).take(2))
        val opened = listOf(R.id.user_agreement, R.id.privacy, R.id.help_center, R.id.about).map {
            setting.findViewById<View>(it)!!.performClick()
            shadowOf(setting).nextStartedActivity.let { i -> i.component!!.shortClassName + ":" + i.getStringExtra("title") }
        }
        // Each entry opens its page with a title extra; AboutActivity gets none.
        assertEquals(listOf(".ui.WebViewActivity:用户协议", ".ui.WebViewActivity:隐私政策", ".ui.WebViewActivity:在线客服", ".ui.AboutActivity:null"), opened)

        setting.findViewById<View>(R.id.account_unregister)!!.performClick()
        // The negative button of the unregister dialog clears the token, yet the screen stays open
        // and starts nothing.
        dlg(R.id.negative).performClick()
        assertEquals(null, CoinApi.getInstance().token)
        assertFalse(setting.isFinishing)
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // Logged out, the screen's first text is now the agreement entry.
        assertEquals(listOf("用户协议"), texts(setting.window.decorView).take(1))
        // Records and settings are login gated.
        click(R.id.withdrawal_record)
        // The records entry asks for WeChat login instead of opening the page.
        assertEquals("微信登录", dialogTexts()[1])
        latestDialog()!!.dismiss()

        login()
        setting.findViewById<View>(R.id.logout)!!.performClick()
        dlg(R.id.positive).performClick()
        assertTrue(CoinApi.getInstance().token.isNullOrEmpty())
        // Logout also zeroes both cached balances and returns to WXLoginActivity.
        assertEquals(0L, UserManager.getRedBagValue() + UserManager.getCoinValue())
        assertEquals(WXLoginActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }
}
