/*
 * Posts high-priority SOS alerts on their own notification channel. Tapping an alert opens
 * MainActivity with an extra asking it to show the location view. show creates the channel first,
 * then builds one notification per sender and posts it.
 */
package com.zalririo.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zalririo.app.MainActivity
import com.zalririo.app.R

object SosNotificationHelper {
    private const val CHANNEL_NAME = "SOS-сигналы"
    private const val NOTIFICATION_ID_BASE = 9100

    const val CHANNEL_ID = "sos_alerts"

    fun ensureChannel(context: Context) {
        // When no NotificationManager is available, this returns without creating the channel.
        // Android allows an existing channel to be created again, so show can call this before
        // every post.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Экстренные сигналы SOS от друзей"
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }

    fun show(context: Context, fromUserId: Int, title: String, body: String) {
        ensureChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // Together these flags reuse a running MainActivity instead of stacking a new one on
            // top.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("extra_open_location", true)
        }
        // Each sender gets its own id; for example, user 42 gives 9142. A new alert from the same
        // friend replaces the older one, while alerts from different friends stay side by side.
        // The same number is the PendingIntent request code, which keeps each sender's intent
        // separate.
        val id = NOTIFICATION_ID_BASE + fromUserId
        val pending = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setUsesChronometer(false)
            .setContentIntent(pending)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
