/*
 * Keeps the notification switches in private SharedPreferences and mirrors them in a StateFlow for
 * observers. Each setter writes the preference and then updates the flow. `shouldShow` reads the
 * flow's current value, so a change made through this instance counts immediately. The companion
 * `shouldShow` builds a new instance each call, which reloads the values from storage.
 */
package com.zalririo.app.push

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class NotificationPreferences(context: Context) {

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * `load` runs during construction and reads `prefs`, so `prefs` must be declared above this
     * line.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<NotificationSettingsState> = _state.asStateFlow()

    fun setMasterEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_MASTER, enabled).apply()
        _state.update { it.copy(masterEnabled = enabled) }
    }

    /**
     * The `when` must cover every category; adding a category also needs a new field in
     * NotificationSettingsState.
     */
    fun setCategoryEnabled(category: NotificationCategory, enabled: Boolean) {
        prefs.edit().putBoolean(category.prefsKey, enabled).apply()
        _state.update { current ->
            when (category) {
                NotificationCategory.Chat -> current.copy(chatEnabled = enabled)
                NotificationCategory.FriendRequest -> current.copy(friendRequestEnabled = enabled)
                NotificationCategory.Sos -> current.copy(sosEnabled = enabled)
                NotificationCategory.Geofence -> current.copy(geofenceEnabled = enabled)
                NotificationCategory.Event -> current.copy(eventEnabled = enabled)
            }
        }
    }

    /**
     * The master switch overrides every category. An empty type counts as chat, and any unknown
     * type also falls back to the chat switch, so "invite_joined" would be governed by
     * `chatEnabled`.
     */
    fun shouldShow(type: String): Boolean {
        val s = _state.value
        if (!s.masterEnabled) return false
        return when (type) {
            "chat_message", "" -> s.chatEnabled
            "friend_request" -> s.friendRequestEnabled
            "sos" -> s.sosEnabled
            "geofence" -> s.geofenceEnabled
            "event", "event_reminder", "event_invite", "event_cancelled", "event_rsvp" -> s.eventEnabled
            else -> s.chatEnabled
        }
    }

    /**
     * Every key defaults to true, so with nothing stored all notifications are on.
     */
    private fun load() = NotificationSettingsState(
        masterEnabled = prefs.getBoolean(KEY_MASTER, true),
        chatEnabled = prefs.getBoolean(NotificationCategory.Chat.prefsKey, true),
        friendRequestEnabled = prefs.getBoolean(NotificationCategory.FriendRequest.prefsKey, true),
        sosEnabled = prefs.getBoolean(NotificationCategory.Sos.prefsKey, true),
        geofenceEnabled = prefs.getBoolean(NotificationCategory.Geofence.prefsKey, true),
        eventEnabled = prefs.getBoolean(NotificationCategory.Event.prefsKey, true),
    )

    companion object {
        private const val PREFS = "zalririo_notification_prefs"
        private const val KEY_MASTER = "notify_master"

        // This has no shared flow, so each call sees only what is currently stored.
        fun shouldShow(context: Context, type: String): Boolean =
            NotificationPreferences(context).shouldShow(type)
    }
}
