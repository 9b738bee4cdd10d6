package com.lorsalin.video

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** The README's start command runs this: the launcher activity from App, backend answering on loopback. */
class StartTest : AppTest() {
    @Test
    fun launcherStartsFromAppAndAsksForPrivacyConsent() {
        assertTrue(App.instance != null)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        idleUntil("privacy dialog") { latestDialog()?.isShowing == true }
        println("START " + screen(splash))
    }
}
