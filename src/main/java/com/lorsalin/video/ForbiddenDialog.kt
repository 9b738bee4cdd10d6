/*
 * Shows a card dialog explaining a block, with one button that finishes the task's activities and
 * ends the process.
 */
package com.lorsalin.video

import android.app.Activity
import android.content.Context
import android.os.Process
import com.lorsalin.video.common.ActivityCollector
import com.lorsalin.video.dialog.CardDialog

/** Tells a blocked user why; its button leaves the app, and a forced one can only leave it. */
object ForbiddenDialog {

    /**
     * [tips] (an upgrade hint or a link, may be empty) follows the content. The button closes
     * every screen and ends the process; a [forced] dialog cannot be cancelled. An application
     * context shows it over the current screen; with no screen open nothing shows.
     */
    fun show(
        context: Context,
        title: String,
        content: String?,
        tips: String,
        button: String,
        forced: Boolean
    ) {
        // A non-activity context falls back to the topmost live activity from ActivityCollector;
        // with none the call returns quietly.
        val activity = context as? Activity ?: ActivityCollector.topActivity() ?: return
        object : CardDialog(activity) {
            init {
                setCancelable(!forced)
                b.title.put(title)
                // Empty tips turn into null and drop out: content "A" with tips "" shows just "A",
                // while tips "B" gives "A", a blank line, then "B".
                b.content.put(listOfNotNull(content, tips.ifEmpty { null }).joinToString("\n\n"))
                b.positive.put(button) {
                    dismiss()
                    activity.finishAffinity()
                    Process.killProcess(Process.myPid())
                }
            }
        }.show()
    }
}
