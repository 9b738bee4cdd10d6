// Stands in for the maker's keep-alive notification task (notification.NotificationTask). Plain stand-in: AkSdk
// posts the notification it creates under its id.
package notification

import android.app.Notification

abstract class NotificationTask(val id: Int) {
    abstract fun createNotification(): Notification
    abstract fun onNotificationShown()
    abstract fun onNotificationCancelled()
}
