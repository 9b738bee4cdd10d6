/*
 * Base for the app's dialogs: a title-less window plus two coroutine scopes, one cancelled on
 * dismiss and one that lives with the host.
 */
package com.lorsalin.video.base

import android.app.Dialog
import android.content.Context
import android.view.Window
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

open class BaseDialog(private val hostContext: Context) : Dialog(hostContext) {
    /** Work bound to the dialog's lifetime: cancelled on dismiss. */
    private val shownScope = MainScope()

    init {
        // The layouts draw the whole card, so the window has no title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /**
     * Coroutines started here stop when the dialog is dismissed, so work that must finish belongs
     * in dialogScope.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = shownScope.launch(block = block)

    /**
     * A scope that outlives dismiss: the host activity's lifecycle scope (ends with the activity),
     * or a main scope when the host is not a lifecycle owner.
     */
    fun dialogScope(): CoroutineScope = (hostContext as? LifecycleOwner)?.lifecycleScope ?: MainScope()

    /** 80% of the screen width. */
    fun dialogWidth(): Int = (context.resources.displayMetrics.widthPixels * 0.8f).toInt()

    override fun dismiss() {
        // The window is dismissed first, then the scope is cancelled; a launch made after dismiss
        // gets an already-cancelled job.
        super.dismiss()
        shownScope.cancel()
    }
}
