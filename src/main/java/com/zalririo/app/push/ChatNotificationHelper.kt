package com.zalririo.app.push

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.zalririo.app.MainActivity

/**
 * One notification slot per chat: a newer message replaces the one before it, and a tap opens
 * that chat.
 */
object ChatNotificationHelper {
    const val CHANNEL_ID = "chat_messages"
    private const val NOTIFICATION_ID_BASE = 9500

    fun ensureChannel(context: Context) =
        ensureAppChannel(context, CHANNEL_ID, "Сообщения", "Новые сообщения в чатах", NotificationManager.IMPORTANCE_HIGH)

    fun show(context: Context, chatId: Int, title: String, body: String, messageId: Int) {
        ensureChannel(context)
        showAppNotification(context, CHANNEL_ID, NOTIFICATION_ID_BASE + chatId, title, body, NotificationCompat.CATEGORY_MESSAGE) {
            putExtra(MainActivity.EXTRA_CHAT_ID, chatId)
            putExtra("message_id", messageId)
        }
    }
}
