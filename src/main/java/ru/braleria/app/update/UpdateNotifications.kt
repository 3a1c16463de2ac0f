package ru.braleria.app.update

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ru.braleria.app.R

/** Уведомление «обновление скачано»: нажатие открывает установщик. */
object UpdateNotifications {

    private const val CHANNEL = "updates"
    private const val READY_ID = 1

    fun showReady(context: Context) {
        val install = UpdateDownloads.installIntent(context) ?: return
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(context.getString(R.string.app_name)).build()
        )
        val tap = PendingIntent.getActivity(context, 0, install,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.update_ready))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(READY_ID, notification)
    }

    fun hideReady(context: Context) = NotificationManagerCompat.from(context).cancel(READY_ID)
}
