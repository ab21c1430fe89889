package com.zalririo.app.push

/**
 * What the app is showing right now, so that a push for a chat the user is reading, which also
 * arrives through the realtime hub, is not shown a second time as a notification.
 */
object AppPresence {
    @Volatile private var appInForeground = false
    @Volatile private var chatRealtimeConnected = false
    @Volatile private var activeChatId: Int? = null

    fun setAppInForeground(inForeground: Boolean) {
        appInForeground = inForeground
    }

    fun setChatRealtimeConnected(connected: Boolean) {
        chatRealtimeConnected = connected
    }

    fun setActiveChatId(chatId: Int?) {
        activeChatId = chatId
    }

    /** Only while the chat is open on screen and its messages come through the hub. */
    fun shouldSuppressChatNotification(chatId: Int): Boolean =
        appInForeground && chatRealtimeConnected && activeChatId == chatId
}
