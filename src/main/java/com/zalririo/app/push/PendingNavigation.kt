/*
 * Keeps pending requests to open a chat, the friends list, the location view or an event as
 * observable state that a screen reads once and then resets. Each request method sets a value.
 * Each consume method returns that value and clears it, so a second consume gives null or false
 * until the next request.
 */
package com.zalririo.app.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** One-shot navigation requests; each is cleared when consumed. */
object PendingNavigation {
    /**
     * Null means no chat is waiting to be opened.
     */
    private val _openChatId = MutableStateFlow<Int?>(null)
    val openChatId: StateFlow<Int?> = _openChatId.asStateFlow()

    private val _openFriends = MutableStateFlow(false)
    val openFriends: StateFlow<Boolean> = _openFriends.asStateFlow()

    private val _openLocation = MutableStateFlow(false)
    val openLocation: StateFlow<Boolean> = _openLocation.asStateFlow()

    private val _openEventId = MutableStateFlow<Int?>(null)
    val openEventId: StateFlow<Int?> = _openEventId.asStateFlow()

    fun requestOpenChat(chatId: Int) {
        // Ids of zero or below are ignored, and any chat id already pending stays in place.
        if (chatId > 0) _openChatId.value = chatId
    }

    fun consumeOpenChat(): Int? {
        val id = _openChatId.value
        _openChatId.value = null
        return id
    }

    fun requestOpenFriends() {
        _openFriends.value = true
    }

    fun consumeOpenFriends(): Boolean {
        val v = _openFriends.value
        _openFriends.value = false
        return v
    }

    fun requestOpenLocation() {
        _openLocation.value = true
    }

    fun consumeOpenLocation(): Boolean {
        val v = _openLocation.value
        _openLocation.value = false
        return v
    }

    fun requestOpenEvent(eventId: Int) {
        if (eventId > 0) _openEventId.value = eventId
    }

    fun consumeOpenEvent(): Int? {
        val id = _openEventId.value
        _openEventId.value = null
        return id
    }
}
