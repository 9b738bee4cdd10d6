/*
 * Cancellation handler that removes the given global-layout listener from the view's tree
 * observer, whatever the cause, including null.
 */
package com.lorsalin.video.common

import android.view.View
import android.view.ViewTreeObserver

internal class AwaitOnGlobalLayoutCancel(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
