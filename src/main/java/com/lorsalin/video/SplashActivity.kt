/*
 * Gates app start behind privacy consent, a permission request and a login check, then shows a
 * progress bar while a splash ad is loaded and shown before handing off. Control runs onCreate,
 * checkPrivacy, checkPermissions, onPermissionGranted, startProgress and loadAndShowAds in that
 * order, and AdInitCompletedEvent can re-enter loadAndShowAds once startProgress has set
 * mProgressJob. mFinishJob holds the pending timer that closes the screen, and ad callbacks
 * replace or cancel it so that either the timer or the ad's own end calls finishSelf. mIsAdClicked
 * and mIsFromClickPause carry an ad click across onPause and onResume.
 */
package com.lorsalin.video

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lorsalin.video.base.AppPrefs
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.common.AdEventListener
import com.lorsalin.video.common.AdHelper
import com.lorsalin.video.common.AppInstallChecker
import com.lorsalin.video.common.toDp
import com.lorsalin.video.databinding.ActivitySplashBinding
import com.lorsalin.video.dialog.PrivacyStep1Dialog
import com.lorsalin.video.dialog.PrivacyStep2Dialog
import com.lorsalin.video.flowbus.AdInitCompletedEvent
import com.lorsalin.video.flowbus.observeEvent
import com.lorsalin.video.net.EventReporter
import com.lorsalin.video.ui.viewmodel.UserManager
import i6.j_2
import i6.m_2
import i6.n_2
import j8.c_2
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import r8.a_2

class SplashActivity : BaseActivity() {
    /**
     * Set by the splash listener's f callback and turned into mIsFromClickPause at the next
     * onPause.
     */
    private var mIsAdClicked = false
    /**
     * When true, onResume closes the screen, and the splash listener's c callback skips its own
     * finishSelf so the screen is not finished twice.
     */
    private var mIsFromClickPause = false
    /**
     * The one pending timer that ends in finishSelf; ad callbacks cancel or overwrite it to
     * shorten or hold the splash.
     */
    private var mFinishJob: Job? = null
    /**
     * Non-null only after startProgress has run, which the AdInitCompletedEvent observer uses as
     * its go-ahead.
     */
    private var mProgressJob: Job? = null
    /**
     * Read from the intent; finishSelf opens MainActivity only when this is true.
     */
    private var mIsFromLauncher = true

    /** Lazy, so it is first created where setContentView reads it. */
    private val mViewBinding by lazy { ActivitySplashBinding.inflate(layoutInflater) }

    companion object {
        private const val REQUEST_PERMISSION = 0x100
        private const val KEY_EXTRA = "from_launcher"

        @JvmStatic
        fun start(context: Context) {
            // The extra is false here, so finishSelf only closes the splash and does not open
            // MainActivity; a non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an
            // activity.
            context.startActivity(
                Intent(
                    context,
                    SplashActivity::class.java
                ).putExtra(KEY_EXTRA, false)
                    .addFlags(if (context is Activity) 0 else Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Back is consumed without calling super, so Back cannot leave the splash.
     */
    override fun onBackPressed() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the task already holds other activities, the splash closes at once and none of the
        // flow below runs.
        if (!isTaskRoot) {
            finish()
            return
        }
        setContentView(mViewBinding.root)
        // Defaults to true, so a launch without the extra counts as coming from the launcher.
        mIsFromLauncher = intent.getBooleanExtra(KEY_EXTRA, true)
        checkPrivacy()

        // Before startProgress (while privacy or permissions are asked) the event is left to it.
        observeEvent(this, AdInitCompletedEvent) {
            if (UserManager.isLoggedIn() && mProgressJob != null) {
                loadAndShowAds()
            }
        }

        a_2.onEvent("splash_page_show")
        if (AppInstallChecker.isWxInstalled()) {
            EventReporter.report("wx_app_installed")
        }
        EventReporter.report("ac_splash_show")
    }

    override fun onResume() {
        super.onResume()
        if (mIsFromClickPause) {
            // Runs on return from the page an ad click opened; the flag is cleared afterwards.
            finishSelf()
            mIsFromClickPause = false
        }
    }

    override fun onPause() {
        super.onPause()
        // An ad click followed by a pause is recorded, so the next onResume finishes.
        if (mIsAdClicked) {
            mIsFromClickPause = true
            mIsAdClicked = false
        }
    }

    override fun onDestroy() {
        AdHelper.sdk?.f(getString(R.string.ad_id_splash))
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            // Continue whether or not the permissions were granted
            onPermissionGranted()
        }
    }

    private fun checkPrivacy() {
        if (!AppPrefs.isPrivacyAgreed()) {
            showPrivacyStep1(Runnable {
                // Agreement is saved before moving on, so the privacy check in loadAndShowAds
                // passes later.
                AppPrefs.setPrivacyAgreed(true)
                checkPermissions()
            })
        } else {
            checkPermissions()
        }
    }

    private fun checkPermissions() {
        val denied = arrayListOf<String>()
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            denied.add(Manifest.permission.READ_PHONE_STATE)
        }
        // Storage and location are requested in pairs: if either permission of a pair is missing,
        // both are added, e.g. with only coarse location granted, fine and coarse are both
        // requested.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            denied.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            denied.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            denied.add(Manifest.permission.ACCESS_FINE_LOCATION)
            denied.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }

        // With nothing missing no dialog appears and the flow continues directly.
        if (denied.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, denied.toTypedArray(), REQUEST_PERMISSION)
        } else {
            onPermissionGranted()
        }
    }

    /** 同意权限之后会执行到这里 */
    private fun onPermissionGranted() {
        c_2.m().x()
        // Without a login the user goes to WXLoginActivity with the intent's data and the splash
        // closes before any timer or ad starts.
        if (UserManager.isLoggedIn()) {
            startProgress()
        } else {
            WXLoginActivity.start(this, intent.data)
            finish()
        }
    }

    private fun loadAndShowAds() {
        if (!AppPrefs.isPrivacyAgreed()) {
            return
        }
        // With ads off, both jobs are cancelled and the screen closes at once instead of waiting
        // for the 2000 ms timer.
        if (!AppPrefs.isAdEnabled()) {
            mProgressJob?.cancel()
            mFinishJob?.cancel()
            finishSelf()
            return
        }
        loadAndShowSplash()
        AdHelper.init()
    }

    private fun loadAndShowSplash() {
        val displayMetrics = resources.displayMetrics
        val params = n_2.a_2()
            .d(resources.getString(R.string.ad_id_splash))
            .c(displayMetrics.widthPixels.toDp().toInt())
            .b(displayMetrics.heightPixels.toDp().toInt()).a()
        AdHelper.sdk?.c(this, params, object : j_2 {
            override fun onError(adId: String) {
                mFinishJob?.cancel()
                // The 5000 ms timer is replaced by one of 3000 ms counted from the error, e.g. an
                // error at 1 s closes the screen at about 4 s; the progress bar keeps running.
                mFinishJob = lifecycleScope.launch {
                    delay(3000)
                    finishSelf()
                }
            }

            override fun a(adId: String) {
                // On load the progress bar stops and a 2000 ms timer replaces the old one, while
                // showSplash places the ad; its listener can cancel this timer so the ad's own end
                // closes the screen.
                mFinishJob?.cancel()
                mProgressJob?.cancel()
                mFinishJob = lifecycleScope.launch {
                    delay(2000)
                    finishSelf()
                }
                showSplash()
            }
        })
    }

    private fun startProgress() {
        // Both the close timer and the bar use this length.
        val max = if (AppPrefs.isAdEnabled()) 5000L else 2000L
        mFinishJob = lifecycleScope.launch {
            delay(max)
            finishSelf()
        }
        mViewBinding.progressBar.visibility = View.VISIBLE
        mProgressJob = lifecycleScope.launch {
            flow {
                (0L..max step 50L).forEach { value ->
                    emit(value)
                    delay(50)
                }
            }.onEach { value ->
                val progress = (value * 100F / max).roundToInt()
                mViewBinding.progressBar.progress = progress
            }.catch {
                mViewBinding.progressBar.progress = 100
            }.collect()
        }
        // Otherwise loadAndShowAds waits for AdInitCompletedEvent, whose observer now sees
        // mProgressJob set.
        if (m_2.n()) {
            loadAndShowAds()
        }
    }

    private fun finishSelf() {
        if (mIsFromLauncher) {
            // The intent's data is forwarded only on a launcher start; a start through start()
            // just finishes.
            MainActivity.launchWithData(this, intent.data)
        }
        finish()
    }

    private fun showSplash() {
        AdHelper.sdk?.d(this, mViewBinding.adContainer, getString(R.string.ad_id_splash),
            object : AdEventListener() {
                override fun e(adId: String) {
                    super.e(adId)
                    // Cancelling the close timer leaves the ad on screen until its c callback or
                    // the click path ends the splash.
                    mFinishJob?.cancel()
                }

                override fun f(adId: String, cpmPoint: String, ecpm: String, hbFormat: String) {
                    super.f(adId, cpmPoint, ecpm, hbFormat)
                    mIsAdClicked = true
                }

                override fun c(adId: String) {
                    super.c(adId)
                    // After a click, onResume does the finishing instead.
                    if (!mIsFromClickPause) {
                        finishSelf()
                    }
                }

                override fun g(adId: String, cpmPoint: String, ecpm: String, hbFormat: String) {
                    super.g(adId, cpmPoint, ecpm, hbFormat)
                    mFinishJob?.cancel()
                }
            })
    }

    private fun showInterstitial() {
        val adId = getString(R.string.inter_sid)
        // A 5000 ms fallback and the AdEndCallback both call f with the interstitial id and then
        // finishSelf; the callback first cancels the fallback.
        mFinishJob = lifecycleScope.launch {
            delay(5000)
            AdHelper.sdk?.f(adId)
            finishSelf()
        }
        val cb = AdEndCallback {
            mFinishJob?.cancel()
            AdHelper.sdk?.f(adId)
            finishSelf()
        }
        AdHelper.sdk?.d(this, null, adId, cb)
    }

    override fun showInStatusBar(): Boolean {
        return true
    }

    private fun showPrivacyStep1(runnable: Runnable) {
        // Declining opens step 2, whose first choice shows step 1 again with the same runnable, so
        // the two dialogs loop until the user agrees or declines in step 2.
        val dialog = PrivacyStep1Dialog(this) { isAgreed ->
            if (isAgreed) {
                runnable.run()
            } else {
                // 显示第二个弹窗
                showPrivacyStep2(Runnable { showPrivacyStep1(runnable) })
            }
        }
        dialog.show()
    }

    private fun showPrivacyStep2(runnable: Runnable) {
        val dialog = PrivacyStep2Dialog(this) { isImmediate ->
            if (isImmediate) {
                runnable.run()
            } else {
                // Uses finish rather than finishSelf, so declining closes the splash without
                // opening MainActivity.
                finish()
            }
        }
        dialog.show()
    }
}
