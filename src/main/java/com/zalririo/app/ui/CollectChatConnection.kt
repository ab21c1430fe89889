/*
 * Forwards each connection value from the chat hub to AppPresence, suspending until collection
 * ends.
 */
package com.zalririo.app.ui

import com.zalririo.app.push.AppPresence

internal suspend fun MainViewModel.collectChatConnection() {
    chatHub.connected.collect { AppPresence.setChatRealtimeConnected(it) }
}
