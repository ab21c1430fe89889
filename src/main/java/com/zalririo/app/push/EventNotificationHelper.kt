package com.zalririo.app.push

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.zalririo.app.MainActivity

/** One notification slot per event; a tap opens its detail. */
object EventNotificationHelper {
    const val CHANNEL_ID = "events"
    private const val NOTIFICATION_ID_BASE = 9400

    fun show(context: Context, eventId: Int, title: String, body: String) {
        ensureAppChannel(context, CHANNEL_ID, "Мероприятия", "Приглашения, ответы и напоминания о мероприятиях",
            NotificationManager.IMPORTANCE_DEFAULT)
        showAppNotification(context, CHANNEL_ID, NOTIFICATION_ID_BASE + eventId, title, body, NotificationCompat.CATEGORY_EVENT) {
            putExtra(MainActivity.EXTRA_OPEN_EVENT_ID, eventId)
        }
    }
}
