package com.zalririo.app.push

import android.app.NotificationManager
import android.content.Context
import com.zalririo.app.MainActivity

/** One notification slot per friendship; a tap opens the Friends tab. */
object FriendRequestNotificationHelper {
    const val CHANNEL_ID = "friend_requests"
    private const val NOTIFICATION_ID_BASE = 9200

    fun show(context: Context, friendshipId: Int, title: String, body: String) {
        ensureAppChannel(context, CHANNEL_ID, "Заявки в друзья", "Заявки и новые друзья по приглашению",
            NotificationManager.IMPORTANCE_DEFAULT)
        showAppNotification(context, CHANNEL_ID, NOTIFICATION_ID_BASE + friendshipId, title, body) {
            putExtra(MainActivity.EXTRA_OPEN_FRIENDS, true)
        }
    }
}
