/*
 * Gives every screen an optional edge-to-edge status bar, a switch for the status-bar icon tint,
 * and a full-screen loading overlay. Subclasses opt into drawing behind the status bar by
 * overriding showInStatusBar, which onCreate checks after the superclass call.
 */
package com.lorsalin.video.base

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

open class BaseActivity : AppCompatActivity() {
    private var loadingView: View? = null

    /** True lets the content draw behind a transparent status bar. */
    open fun showInStatusBar(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (showInStatusBar()) {
            // Without turning off decor fitting, the transparent colour alone would still keep the
            // content below the bar.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

    /** Light mode gives dark status-bar icons, for light pages. */
    fun setLightMode(light: Boolean) {
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = light
    }

    /** Covers the page with a spinner that swallows touches until hideLoading. */
    fun showLoading() {
        // Repeated calls keep the single overlay, so one hideLoading removes it.
        if (loadingView != null) return
        loadingView = FrameLayout(this).apply {
            // A clickable frame consumes taps, so the page beneath can't be touched while loading.
            isClickable = true
            addView(ProgressBar(context), FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        }
        // The -1, -1 sizes are MATCH_PARENT for width and height, so the overlay covers the whole
        // content area.
        findViewById<ViewGroup>(android.R.id.content)?.addView(loadingView, -1, -1)
    }

    fun hideLoading() {
        loadingView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        loadingView = null
    }
}
