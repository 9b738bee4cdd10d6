/*
 * Covers WeChat login from WXLoginActivity through LoginDialog and the WeChat SDK to the backend
 * account: the dialog's positive button makes the SDK start a request, WeChatStandIn answers it
 * through the app's WXEntryActivity, and the account then shows up in CoinApi's token and
 * UserManager's balances. The com.tencent.mm package is installed only in the tests where WeChat
 * should appear present, and refusals are checked by their toasts.
 */
package com.lorsalin.video

import android.content.Intent
import android.net.Uri
import android.view.View
import coinsdk.CoinApi
import com.lorsalin.video.ui.viewmodel.UserManager
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.Backend

/** WeChat login: WXLoginActivity → LoginDialog → the real WeChat SDK → the WeChat stand-in → backend account. */
class WXLoginTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun loginScreen(data: Uri? = null) =
        Robolectric.buildActivity(WXLoginActivity::class.java, Intent().setData(data)).setup().get()

    private fun tapWeChatLogin() {
        // The positive button of the login dialog is the one that starts the WeChat request.
        latestDialog()!!.findViewById<View>(R.id.positive)!!.performClick()
        idle()
    }

    @Test
    fun weChatAnswerLogsInAndMainShowsTheNewUserCheck() {
        WeChatStandIn.install()
        val uri = Uri.parse("pelmezo://short.video/video_red")
        val screen = loginScreen(uri)
        val dialog = latestDialog()!!
        screen.findViewById<View>(R.id.login)!!.performClick()
        // Only the login dialog has been shown, so tapping the login view opened nothing new.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        tapWeChatLogin()
        // The entry activity finishes itself once it has handed the answer on.
        assertTrue(WeChatStandIn.answerAuth("wx-code-new").isFinishing)
        idleUntil("login done") { screen.isFinishing }
        assertFalse(dialog.isShowing)
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals(uri, main.data)
        // The saved token selects the backend user that this login created.
        val user = Backend.store.byToken.getValue(CoinApi.getInstance().token!!)
        idleUntil("balances") { UserManager.userLiveData.value != null && UserManager.getCoinValue() == user.coins }
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        idleUntil("new-user check") {
            // The new-user check dialog shows the user's newCheck amount with a plus sign.
            ShadowDialog.getShownDialogs().any { it.isShowing && texts(it.window?.decorView).contains("+${user.newCheck}") }
        }
    }

    @Test
    fun notInstalledDeniedAndCancelledFailWithTheirToasts() {
        loginScreen()
        tapWeChatLogin()
        // Without the package installed the SDK sends nothing and the app shows the install toast.
        assertEquals("请先安装微信", toast())
        WeChatStandIn.install()
        for ((err, text) in listOf(ErrCode.ERR_AUTH_DENIED to "您拒绝了微信授权", ErrCode.ERR_USER_CANCEL to "您取消了微信登录")) {
            tapWeChatLogin()
            WeChatStandIn.answerAuth(null, err)
            idle()
            assertEquals(text, toast())
        }
        // After a denial or a cancel the dialog stays open for another try and the user stays
        // logged out.
        assertTrue(latestDialog()!!.isShowing)
        assertFalse(UserManager.isLoggedIn())
        latestDialog()!!.dismiss()
    }

    @Test
    fun loginSurvivesRestartAndLogoutClearsIt() {
        login()
        // The token is kept in storage, not in memory: a new login screen (as after a restart) goes straight on.
        Robolectric.buildActivity(WXLoginActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertNull(latestDialog())
        UserManager.logout()
        assertFalse(UserManager.isLoggedIn())
        assertEquals(0L, UserManager.getCoinValue())
        assertEquals(WXLoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
