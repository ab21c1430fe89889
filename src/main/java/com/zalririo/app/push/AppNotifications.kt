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

internal fun ensureAppChannel(context: Context, id: String, name: String, description: String, importance: Int) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    manager.createNotificationChannel(NotificationChannel(id, name, importance).apply { this.description = description })
}

/**
 * Posts a notification in slot [id] whose tap brings MainActivity forward with the extras that
 * [extras] puts; a later one in the same slot replaces it.
 */
internal fun showAppNotification(
    context: Context,
    channelId: String,
    id: Int,
    title: String,
    body: String,
    category: String? = null,
    extras: Intent.() -> Unit,
) {
    val intent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        extras()
    }
    val pending = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    val notification = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setCategory(category)
        .setContentIntent(pending)
        .build()
    NotificationManagerCompat.from(context).notify(id, notification)
}
