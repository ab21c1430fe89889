/*
 * Hands every message from the chat hub's incoming flow to handleIncomingChatMessage, one at a
 * time, in arrival order.
 */
package com.zalririo.app.ui

internal suspend fun MainViewModel.collectIncomingChatMessages() {
    chatHub.incoming.collect { msg ->
        handleIncomingChatMessage(msg)
    }
}
