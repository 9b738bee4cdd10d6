/*
 * Keeps an ordered list of live activities from lifecycle callbacks, so other code can find the
 * foreground screen or finish every screen of one class.
 */
package com.lorsalin.video.common

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Tracks the app's live activities (registered by App), most recently resumed last. */
object ActivityCollector : Application.ActivityLifecycleCallbacks {
    private val activities = mutableListOf<Activity>()

    fun finishActivity(cls: Class<out Activity>) {
        // isInstance also matches subclasses of cls.
        activities.filter { cls.isInstance(it) }.forEach { it.finish() }
    }

    /**
     * Scans from the end, skipping activities already finishing or destroyed; null when none
     * remain.
     */
    fun topActivity(): Activity? = activities.lastOrNull { !it.isFinishing && !it.isDestroyed }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // Removing then re-adding moves a resumed activity to the end, so the tail is the last one
        // resumed.
        activities.remove(activity)
        activities.add(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
