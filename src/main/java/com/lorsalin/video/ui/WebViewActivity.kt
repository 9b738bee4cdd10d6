/*
 * Displays one URL in a WebView under a title bar, with a progress bar that shows while a page
 * loads. The title, URL and app-opening flag travel as intent extras: start writes them and
 * onCreate reads them back. Back presses step through the page history before leaving, and the
 * WebView is destroyed with the activity.
 */
package com.lorsalin.video.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.isVisible
import com.lorsalin.video.base.BaseActivity
import com.lorsalin.video.databinding.ActivityWebViewBinding

/** Shows a page under a title bar. With OPEN_APPS, links to non-web schemes open in their apps. */
class WebViewActivity : BaseActivity() {

    companion object {
        private const val TITLE = "title"
        private const val URL = "url"
        private const val OPEN_APPS = "open_apps"

        fun start(context: Context, title: String, url: String, flag: Boolean = false) {
            val intent = Intent(context, WebViewActivity::class.java)
                .putExtra(TITLE, title).putExtra(URL, url).putExtra(OPEN_APPS, flag)
            // Starting an activity from a non-activity context, such as the application context,
            // needs FLAG_ACTIVITY_NEW_TASK.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private val mBinding by lazy { ActivityWebViewBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(mBinding.root)
        mBinding.bar.title.text = intent.getStringExtra(TITLE)
        mBinding.bar.back.setOnClickListener { onBackPressed() }
        val openApps = intent.getBooleanExtra(OPEN_APPS, false)
        mBinding.webView.run {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Returning false lets the WebView load web links itself; every other scheme
                    // returns true below, so the WebView never tries to load it, and runCatching
                    // swallows a failed launch, such as no app handling the scheme.
                    if (url.startsWith("http://") || url.startsWith("https://")) return false
                    // Schemes the WebView cannot load go to their app only when allowed.
                    if (openApps) runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    mBinding.progress.progress = newProgress
                    // The bar hides at 100 and shows again when a new load reports less, e.g. 40
                    // after a link is followed.
                    mBinding.progress.isVisible = newProgress < 100
                }
            }
            // An empty URL leaves the page blank under the title.
            intent.getStringExtra(URL)?.takeIf { it.isNotBlank() }?.let { loadUrl(it) }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Web history comes first: while there are pages behind the current one, back goes one
        // page back, and only from the first page does it close the screen.
        if (mBinding.webView.canGoBack()) mBinding.webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is torn down before the activity's own teardown runs.
        mBinding.webView.destroy()
        super.onDestroy()
    }
}
