/*
 * Robolectric walk from the launcher to the main screen, each screen built from the intent the
 * previous one started. open asserts that this intent targets the expected class before building
 * from it, so a wrong next screen fails at once.
 */
package com.lorsalin.video

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import com.lorsalin.video.ui.viewmodel.UserManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command runs this: App starts with the backend replacement on loopback, then a
 * new user goes from the launcher through consent and WeChat login to the main screen; each screen is printed.
 */
class StartTest : AppTest() {
    private fun <T : Activity> open(intent: Intent?, type: Class<T>): T {
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get().also { idle(); println("START " + screen(it)) }
    }

    @Test
    fun newUserConsentsLogsInWithWeChatAndReachesMain() {
        val app = RuntimeEnvironment.getApplication()
        WeChatStandIn.install()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = open(launch.setClass(app, SplashActivity::class.java), SplashActivity::class.java)
        // Agreeing to the terms leads to the permission request, which is then answered with every
        // permission granted.
        latestDialog()!!.findViewById<View>(R.id.positive)!!.performClick()
        val req = shadowOf(splash).lastRequestedPermission
        splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PERMISSION_GRANTED })
        val login = open(shadowOf(app).nextStartedActivity, WXLoginActivity::class.java)
        // The login dialog's positive button asks WeChat for auth, which is answered with a code.
        latestDialog()!!.findViewById<View>(R.id.positive)!!.performClick()
        WeChatStandIn.answerAuth("wx-code-start")
        // Login counts as done once its activity finishes and a user is set.
        idleUntil("login") { login.isFinishing && UserManager.userLiveData.value != null }
        open(shadowOf(app).nextStartedActivity, MainActivity::class.java)
    }
}
