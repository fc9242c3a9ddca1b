/*
 * Creates the reminder notification channel and posts auto-cancelling notifications on it. On
 * Android 8 and later a notification sent to a channel that has not been created is not shown, so
 * ensureChannel has to run before post.
 */
package com.privolin.android.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.privolin.android.R

object NotificationHelper {

    const val CHANNEL_ID = "iron_coach_reminders"

    fun ensureChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not reset its importance, so calling this
        // repeatedly does no harm.
        notificationManager?.createNotificationChannel(channel)
    }

    fun post(context: Context, id: Int, title: String, text: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .build()

        // Any exception thrown by notify is dropped, so post never passes a failure on to its
        // caller.
        runCatching {
            NotificationManagerCompat.from(context).notify(id, notification)
        }
    }
}
