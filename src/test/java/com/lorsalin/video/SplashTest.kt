/*
 * Robolectric tests of SplashActivity: the two-step privacy consent, the permission request, the
 * timed progress bar or splash ad depending on whether the ad SDK is ready, the not-task-root
 * exit, and the binding inflaters. Each path ends by starting one next screen and finishing.
 * nextStarted pops the application's started-activity queue, so the permission request's own
 * intent is taken before the next screen's. The link data given to the splash is checked to reach
 * the screen started after it.
 */
package com.lorsalin.video

import android.Manifest.permission.*
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.ProgressBar
import adsdk.AdSdk
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.common.ActivityBindingInflater
import com.lorsalin.video.common.FragmentBindingInflater
import com.lorsalin.video.databinding.ActivitySplashBinding
import com.lorsalin.video.databinding.ItemSignBinding
import com.lorsalin.video.flowbus.AdInitCompletedEvent
import com.lorsalin.video.flowbus.FlowBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Start: SplashActivity from the launcher — privacy consent, permissions, then login or the main screen. */
class SplashTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("pelmezo://short.video/video_red")

    private fun splash(data: Uri? = null) =
        Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN).setData(data)).setup().get()


    private fun click(id: Int) {
        latestDialog()!!.findViewById<View>(id)!!.performClick()
        idle()
    }

    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun newUserAgreesIsAskedMissingPermissionsAndReachesLoginEitherWay() {
        // Already granted, READ_PHONE_STATE is left out of the four permissions requested.
        shadowOf(app).grantPermissions(READ_PHONE_STATE)
        val s = splash(uri)
        // Back does nothing while the consent dialog is up.
        s.onBackPressed()
        assertFalse(s.isFinishing)
        assertTrue(dialogTexts().contains("用户协议与隐私政策"))
        click(R.id.positive)
        assertTrue(AppPrefs.isPrivacyAgreed())
        val req = shadowOf(s).lastRequestedPermission
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            req.requestedPermissions.toList())
        // The request starts the system permission activity, which nextStarted pops first.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted()?.action)
        // Denying all four still goes on to WXLoginActivity, with the link data passed along.
        s.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(4) { PERMISSION_DENIED })
        val login = nextStarted()!!
        assertEquals(WXLoginActivity::class.java.name, login.component?.className)
        assertEquals(uri, login.data)
        assertTrue(s.isFinishing)
    }

    @Test
    fun declineShowsStepTwoWhoseChoicesReopenTermsOrClose() {
        val s = splash()
        // Declining shows a second step whose positive button reopens the terms; declining both
        // steps closes with nothing stored, requested or started.
        click(R.id.negative)
        assertTrue(dialogTexts().contains("温馨提示"))
        click(R.id.positive)
        assertTrue(dialogTexts().contains("用户协议与隐私政策"))
        click(R.id.negative)
        click(R.id.negative)
        assertTrue(s.isFinishing)
        assertFalse(AppPrefs.isPrivacyAgreed())
        assertNull(shadowOf(s).lastRequestedPermission)
        assertNull(nextStarted())
    }

    @Test
    fun splashNotTaskRootClosesAtOnce() {
        val c = Robolectric.buildActivity(SplashActivity::class.java)
        // Marked as not task root before setup, the splash finishes at once with no dialog.
        shadowOf(c.get()).setIsTaskRoot(false)
        c.setup()
        assertTrue(c.get().isFinishing)
        assertNull(latestDialog())
        // start() from a context that is no activity opens it in a task of its own.
        SplashActivity.start(app)
        // Only the NEW_TASK bit is tested; other flags may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, nextStarted()!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun bindingInflatersInflateTheBindingTheyAreGiven() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = Fragment().also { host.supportFragmentManager.beginTransaction().add(it, null).commitNow() }
        assertTrue(ActivityBindingInflater(host, ActivitySplashBinding::class.java)() is ActivitySplashBinding)
        assertTrue(FragmentBindingInflater(fragment, ItemSignBinding::class.java)() is ItemSignBinding)
    }

    @Test
    fun loggedInGoesToMainAfterProgressOrAfterTheSplashAd() {
        login()
        // With consent stored and all permissions granted, no dialog or request interrupts the
        // timer.
        AppPrefs.setPrivacyAgreed(true)
        shadowOf(app).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE,
            ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        val looper = shadowOf(Looper.getMainLooper())
        // AdSdk's private static initialized flag, forced false so the splash runs on its timer;
        // finally sets it back to true.
        val adSdkReady = AdSdk::class.java.getDeclaredField("initialized").apply { isAccessible = true }
        try {
            for (ads in listOf(false, true)) {
                // Ad SDK not ready yet: the progress bar's timer is the way on (2 s with ads off, 5 s on).
                adSdkReady.set(null, false)
                AppPrefs.setAdEnable(ads)
                val s = splash(uri)
                val t0 = SystemClock.uptimeMillis()
                // Steps the clock 10 ms at a time until t ms have passed since the splash was
                // built.
                val runTo = { t: Long -> while (SystemClock.uptimeMillis() < t0 + t) looper.idleFor(Duration.ofMillis(10)) }
                val max = if (ads) 5000L else 2000L
                assertNull(shadowOf(s).lastRequestedPermission)
                val bar = s.findViewById<ProgressBar>(R.id.progress_bar)!!
                assertEquals(View.VISIBLE, bar.visibility)
                runTo(1000)
                // The bar steps every 50 ms (each step a little late here): about 1 s / max filled.
                assertTrue("progress ${bar.progress}", bar.progress.toLong() in 100_000 / max / 2..100_000 / max)
                // Not finished 100 ms before max, finished 100 ms after.
                runTo(max - 100)
                assertFalse(s.isFinishing)
                runTo(max + 100)
                assertTrue(s.isFinishing)
                assertEquals(uri, nextStarted()!!.data)
            }
        } finally {
            adSdkReady.set(null, true)
        }
        // Ad SDK ready: ads off go on at once; ads on show the splash-ad stand-in, whose close goes on.
        for (ads in listOf(false, true)) {
            AppPrefs.setAdEnable(ads)
            val s = splash()
            idle()
            assertTrue(s.isFinishing)
            assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
            // An empty queue proves exactly one screen was started.
            assertNull(nextStarted())
        }
        // The ad SDK gets ready while permissions are asked: the splash waits for the answer, then goes on once.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION)
        val s = splash()
        val req = shadowOf(s).lastRequestedPermission
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted()?.action)
        FlowBus.post(AdInitCompletedEvent)
        idle()
        assertFalse(s.isFinishing)
        // IntArray defaults to 0, which is PERMISSION_GRANTED, so every permission is granted.
        s.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size))
        idle()
        assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
        assertNull(nextStarted())
    }
}
