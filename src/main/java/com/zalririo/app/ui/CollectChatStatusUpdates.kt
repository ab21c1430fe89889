/*
 * Applies each status update by message id, both to _chatMessages and to any chat whose last
 * message has that id; other entries stay unchanged.
 */
package com.zalririo.app.ui

internal suspend fun MainViewModel.collectChatStatusUpdates() {
    chatHub.statusUpdates.collect { st ->
        _chatMessages.value = _chatMessages.value.map { m ->
            if (m.id == st.message_id) m.copy(status = st.status) else m
        }
        _chats.value = _chats.value.map { c ->
            val lm = c.last_message ?: return@map c
            if (lm.id != st.message_id) return@map c
            c.copy(last_message = lm.copy(status = st.status))
        }
    }
}
