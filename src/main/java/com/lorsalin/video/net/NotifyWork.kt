/*
 * Posts one notification per run from a WorkManager worker; each subclass supplies a fixed id and
 * message, and the base class builds the channel, the tap intent and the notification from them.
 * The id serves as both the PendingIntent request code and the notification id, so different kinds
 * stay apart while repeats of one kind overwrite each other.
 */
package com.lorsalin.video.net

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.lorsalin.video.R
import com.lorsalin.video.SplashActivity

/** Posts a reminder notification that opens the app; one id per kind, so a newer one replaces the older. */
abstract class NotifyWork(context: Context, params: WorkerParameters, private val id: Int, private val text: String) :
    Worker(context, params) {
    override fun doWork(): Result {
        val ctx = applicationContext
        // Without a NotificationManager nothing can be posted, so the run reports failure instead
        // of success.
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return Result.failure()
        // Channels exist only from API 26; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "提醒", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // FLAG_IMMUTABLE is added only from API 23, where the constant exists.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        val notification = NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_gooster)
            .setContentTitle(ctx.getString(R.string.app_name))
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, id, Intent(ctx, SplashActivity::class.java), flags))
            .build()
        manager.notify(id, notification)
        return Result.success()
    }

    private companion object {
        const val CHANNEL = "notify"
    }
}

class DailyNotifyWork(context: Context, params: WorkerParameters) :
    NotifyWork(context, params, 10002, "今日现金红包已到账，快来领取吧！")

class RedRainNotifyWork(context: Context, params: WorkerParameters) :
    NotifyWork(context, params, 10003, "红包雨开始啦，快来抢红包！")
