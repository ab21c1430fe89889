/*
 * Callable that switches the composer to replying to one message.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto

class ReplyToMessageAction(
    private val message: ChatMessageDto,
    private val editingMessage: MutableState<ChatMessageDto?>,
    private val replyTo: MutableState<ChatMessageDto?>,
) : () -> Unit {
    override fun invoke() {
        // Editing is cleared first, so this action never leaves both edit and reply set.
        setEditingMessage(editingMessage, null)
        setReplyTo(replyTo, message)
    }
}
