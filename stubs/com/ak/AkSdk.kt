// Stands in for the maker's keep-alive SDK (com.ak.AkSdk). Plain stand-in: posts the task's notification, or tells
// the task it was cancelled when notifications are off.
package com.ak

import android.app.Application
import androidx.core.app.NotificationManagerCompat
import notification.NotificationTask

object AkSdk {
    @JvmStatic
    fun init(application: Application, task: NotificationTask) {
        val manager = NotificationManagerCompat.from(application)
        if (manager.areNotificationsEnabled()) {
            manager.notify(task.id, task.createNotification())
            task.onNotificationShown()
        } else {
            task.onNotificationCancelled()
        }
    }
}
