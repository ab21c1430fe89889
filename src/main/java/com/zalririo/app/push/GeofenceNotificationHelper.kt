/*
 * Posts a high-importance geofence alert that opens MainActivity when tapped. `show` calls
 * `ensureChannel` first, so the channel exists before `notify` is called. It derives one id from
 * the geofence id and uses it both as the PendingIntent request code and as the notification id. A
 * repeat alert for the same zone therefore replaces the earlier one instead of stacking.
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

object GeofenceNotificationHelper {

    private const val CHANNEL_NAME = "Геозоны"
    const val CHANNEL_ID = "geofence_alerts"
    private const val NOTIFICATION_ID_BASE = 9300

    fun ensureChannel(context: Context) {
        // If the manager is unavailable this returns quietly, and `show` still goes on to post the
        // notification.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Уведомления о прибытии и уходе из зон"
            enableVibration(true)
        }
        // Calling this on every `show` is harmless, because re-creating an existing channel id
        // doesn't reset the importance or vibration settings the user has changed.
        manager.createNotificationChannel(channel)
    }

    fun show(context: Context, geofenceId: Int, title: String, body: String) {
        ensureChannel(context)
        val intent = Intent(context, MainActivity::class.java).apply {
            // Together these flags reuse a MainActivity instance already on top and deliver the
            // intent to it, rather than stacking a new activity.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("extra_open_location", true)
        }
        // For example, geofence id 5 gives 9305. Alerts with a missing id fall back to 0 and all
        // share 9300.
        val notificationId = NOTIFICATION_ID_BASE + geofenceId
        // A distinct request code per geofence keeps the PendingIntents from being merged.
        // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setUsesChronometer(false)
            .setContentIntent(pendingIntent)
            .build()
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }
}
