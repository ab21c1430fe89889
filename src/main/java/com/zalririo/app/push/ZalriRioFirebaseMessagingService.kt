/*
 * Handles FCM token refreshes and incoming push messages. `onNewToken` always stores the token
 * locally. It sends the token to the server only when logged in, on a background IO coroutine
 * where failures are ignored. `onMessageReceived` reads type, title and body from the data
 * payload, falling back to the notification payload. It then maps the type to a preference
 * category and one notification helper. Chat messages pass extra presence and mute checks.
 */
package com.zalririo.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zalririo.app.data.ApiRepository
import com.zalririo.app.data.ChatMuteStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ZalriRioFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        FcmTokenStore.save(applicationContext, token)
        // The token is saved before this check, so it is kept even when the user is not logged in.
        if (!ApiRepository(applicationContext).isLoggedIn()) return
        scope.launch {
            // Network or server errors are swallowed here and the upload is not retried.
            runCatching {
                ApiRepository(applicationContext).updateFcmToken(token)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = data["type"].orEmpty()
        val title = data["title"]
            ?: message.notification?.title
            ?: "ZalriRio"
        // A body is required: a message with no body in either payload is dropped and nothing is
        // shown.
        val body = data["body"]
            ?: message.notification?.body
            ?: return

        when (type) {
            "friend_request" -> {
                if (!NotificationPreferences.shouldShow(applicationContext, type)) return
                // A missing or non-numeric `friendship_id` becomes 0.
                FriendRequestNotificationHelper.show(
                    applicationContext,
                    data["friendship_id"]?.toIntOrNull() ?: 0,
                    title,
                    body,
                )
            }
            "invite_joined" -> {
                // Joined invites share the friend request preference
                if (!NotificationPreferences.shouldShow(applicationContext, "friend_request")) return
                FriendRequestNotificationHelper.show(
                    applicationContext,
                    data["friendship_id"]?.toIntOrNull() ?: 0,
                    title,
                    body,
                )
            }
            "geofence" -> {
                // A missing or non-numeric `geofence_id` becomes 0, which gives notification id
                // 9300 in the helper.
                if (!NotificationPreferences.shouldShow(applicationContext, type)) return
                GeofenceNotificationHelper.show(
                    applicationContext,
                    geofenceId = data["geofence_id"]?.toIntOrNull() ?: 0,
                    title = title,
                    body = body,
                )
            }
            "sos" -> {
                if (!NotificationPreferences.shouldShow(applicationContext, type)) return
                SosNotificationHelper.show(
                    applicationContext,
                    data["from_user_id"]?.toIntOrNull() ?: 0,
                    title,
                    body,
                )
            }
            "event_reminder", "event_invite", "event_cancelled", "event_rsvp" -> {
                // All four event types are checked against the single "event" switch, which
                // `shouldShow` maps to `eventEnabled`.
                if (!NotificationPreferences.shouldShow(applicationContext, "event")) return
                EventNotificationHelper.show(
                    applicationContext,
                    data["event_id"]?.toIntOrNull() ?: 0,
                    title,
                    body,
                )
            }
            else -> {
                // A blank type is checked as "chat_message". Any other unrecognised type goes
                // through as it is and falls back to the chat switch.
                if (!NotificationPreferences.shouldShow(applicationContext, type.ifBlank { "chat_message" })) return
                // Unlike the other branches, a missing or non-numeric `chat_id` drops the message
                // instead of defaulting to 0.
                val chatId = data["chat_id"]?.toIntOrNull() ?: return
                // The preference, presence and mute checks must all pass; any one of them is
                // enough to suppress the notification.
                if (AppPresence.shouldSuppressChatNotification(chatId)) return
                if (ChatMuteStore.isMuted(applicationContext, chatId)) return
                // A missing `message_id` is passed as 0.
                ChatNotificationHelper.show(
                    applicationContext,
                    chatId,
                    title,
                    body,
                    data["message_id"]?.toIntOrNull() ?: 0,
                )
            }
        }
    }
}
