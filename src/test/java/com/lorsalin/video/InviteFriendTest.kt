/*
 * Robolectric tests of InviteFriendActivity against Backend.store: a friend binding an inviter's
 * code, the inviter's tier list and claims, refused codes, and the copy, share and rule buttons.
 * Users are listed in the order they first log in, so users[0] is the inviter and users[1] the
 * friend. open waits for the invite info, bind drives the code dialog and checks both the toast
 * and the Analytics log, and rows lays the list out so that its children exist.
 */
package com.lorsalin.video

import adsdk.AdSdk
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.lorsalin.video.dialog.CoinDialog
import com.lorsalin.video.dialog.LoginDialog
import com.lorsalin.video.dialog.RuleDialog
import com.lorsalin.video.ui.InviteFriendActivity
import com.lorsalin.video.ui.adapter.InviteAdapter
import com.lorsalin.video.ui.viewmodel.InviteViewModel
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import model.InviteInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import server.Backend

/** Invite friends. */
class InviteFriendTest : AppTest() {
    /**
     * A getter, so each read sees the store's current list.
     */
    private val users get() = Backend.store.users

    private fun open(intent: Intent? = null): InviteFriendActivity =
        Robolectric.buildActivity(InviteFriendActivity::class.java, intent).setup().get().also { a ->
            idleUntil("invite info") { a.requireViewById<android.widget.TextView>(R.id.invite_code).text != "" }
        }

    private fun bind(a: InviteFriendActivity, code: String, toast: String) {
        // Cleared first, so toast() reports only what this bind shows.
        ShadowToast.reset()
        a.requireViewById<View>(R.id.fill_invite_code).performClick()
        latestDialog()!!.requireViewById<EditText>(R.id.input).setText(code)
        latestDialog()!!.requireViewById<View>(R.id.positive).performClick()
        idleUntil("bind $code") { toast() != null }
        // The code is the assertion message, which tells which of several binds failed.
        assertEquals(code, toast, toast())
        // Success and failure log different events, picked from the expected toast.
        assertTrue(logged(if (toast == "绑定成功") "invite_bind_success" else "invite_bind_fail"))
    }

    /**
     * Matches any line under the Analytics tag logged earlier in the test.
     */
    private fun logged(event: String) = ShadowLog.getLogsForTag("Analytics").any { it.msg == "event $event" }
    /**
     * Measures unbounded, then lays out at 1000 by 5000 pixels; without a layout pass, the
     * RecyclerView binds no rows.
     */
    private fun rows(a: InviteFriendActivity) = a.requireViewById<RecyclerView>(R.id.recycler_view).also { it.measure(0, 0); it.layout(0, 0, 1000, 5000) }

    @Test
    fun friendBindsTheCodeAndTheInviterClaimsATier() {
        login("wx-a")
        login("wx-b")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A start dialog, if one is showing, is closed.
        latestDialog()?.dismiss()
        main.requireViewById<View>(R.id.invite).performClick()
        val friend = open(shadowOf(main).nextStartedActivity)
        // Items 2 to 8 of the friend's screen: three tiers of inviter and friend rewards, then the
        // friend's own code.
        assertEquals(listOf("1元", "好友得0.3元", "3元", "好友得0.5元", "6元", "好友得1元", users[1].inviteCode), texts(friend.window.decorView).subList(2, 9))
        bind(friend, users[0].inviteCode, "绑定成功")

        // Back in the inviter's session.
        login("wx-a")
        val inviter = open()
        idleUntil("invited friend") { texts(rows(inviter)).contains(users[1].nickname) }
        // One invited friend makes the first tier claimable, while the other two are not reached.
        assertEquals(listOf(users[1].nickname, "¥1", "待领奖", "¥3", "未达成", "¥6", "未达成"), texts(rows(inviter)))
        val coins = users[0].coins
        idleUntil("ads") { AdSdk.isInitialized() }
        // The claim goes through the ad SDK, hence the wait for it above; it pays 100 coins, shows
        // a CoinDialog and logs an event.
        rows(inviter).getChildAt(0).requireViewById<View>(R.id.left_status).performClick()
        idleUntil("claimed") { texts(rows(inviter)).contains("已获得") }
        assertEquals(coins + 100, users[0].coins)
        assertTrue(latestDialog() is CoinDialog && latestDialog()!!.isShowing)
        assertTrue(texts(latestDialog()!!.window!!.decorView).contains("+100"))
        assertTrue(logged("invi_rev_get_s_1"))
    }

    @Test
    fun backendRefusesUnknownOwnAndSecondCodesAndTheEntryNeedsLogin() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.requireViewById<View>(R.id.invite).performClick()
        // Logged out, the invite button starts nothing and shows a LoginDialog.
        assertNull(shadowOf(main).nextStartedActivity)
        assertTrue(latestDialog() is LoginDialog)
        login("wx-a")
        login("wx-b")
        val b = open()
        assertEquals(View.VISIBLE, b.requireViewById<View>(R.id.empty_layout).visibility)
        // An answer without an invitee list shows the empty list too.
        ViewModelProvider(b)[InviteViewModel::class.java].inviteInfoLiveData.value = InviteInfo(users[1].inviteCode)
        assertEquals(View.VISIBLE, b.requireViewById<View>(R.id.empty_layout).visibility)
        // The adapter accepts a null list.
        InviteAdapter(b) {}.setData(null)
        // Unknown code, own code, valid code, then a second code: only the first valid bind
        // succeeds, and one invitee is stored.
        bind(b, "NOPE1", "绑定失败")
        bind(b, users[1].inviteCode, "绑定失败")
        bind(b, users[0].inviteCode, "绑定成功")
        bind(b, users[0].inviteCode, "绑定失败")
        assertEquals(listOf(users[1]), users[0].invitees)
    }

    @Test
    fun inviteScreenExpandsCopiesSharesAndClaimsOnlyClaimableTiers() {
        login("wx-a")
        // Four friends bind through the backend directly, with no screen.
        repeat(4) { Backend.store.bindInvite(Backend.store.login("f$it").first, users[0].inviteCode) }
        val a = open()
        val more = a.requireViewById<View>(R.id.check_more)
        // Three rows show until check_more is clicked, which shows all four and hides itself.
        idleUntil("invited") { rows(a).childCount == 3 }
        assertEquals(View.VISIBLE, more.visibility)
        more.performClick()
        assertEquals(4, rows(a).childCount)
        assertEquals(View.GONE, more.visibility)

        a.requireViewById<View>(R.id.invite_code_copy).performClick()
        assertEquals(users[0].inviteCode, a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        assertEquals("邀请码已复制", toast())
        WeChatStandIn.install()
        // Each share button sends one WeChat request, in the session or the timeline scene, whose
        // web page URL ends in the inviter's code.
        for ((id, scene) in listOf(R.id.wechat_share to SendMessageToWX.Req.WXSceneSession, R.id.moment_share to SendMessageToWX.Req.WXSceneTimeline)) {
            a.requireViewById<View>(id).performClick()
            // Rebuilds the request from the extras that the share call sent.
            val req = SendMessageToWX.Req(WeChatStandIn.takeRequest().extras)
            assertEquals(scene, req.scene)
            assertEquals("http://127.0.0.1:18480/invite/${users[0].inviteCode}", (req.message.mediaObject as WXWebpageObject).webpageUrl)
        }
        a.requireViewById<View>(R.id.invite_rule).performClick()
        assertTrue(latestDialog() is RuleDialog && latestDialog()!!.isShowing)

        idleUntil("ads") { AdSdk.isInitialized() }
        ShadowToast.reset()
        val row = rows(a).getChildAt(0)
        row.requireViewById<View>(R.id.center_status).performClick() // not reached: ignored
        row.requireViewById<View>(R.id.left_status).performClick()
        row.requireViewById<View>(R.id.left_status).performClick() // an ad is already showing
        assertEquals("广告加载失败", toast())
        val coins = users[0].coins
        idleUntil("claim") { latestDialog() is CoinDialog }
        // Only the left tier pays, once: 100 coins.
        assertEquals(coins + 100, users[0].coins)
    }
}
