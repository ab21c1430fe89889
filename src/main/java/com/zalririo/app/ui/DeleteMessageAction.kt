/*
 * Wraps one message as a () -> Unit callback that hands it, with the pending-delete holder, to
 * setPendingDeleteMessage.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto

private class DeleteMessageAction(
    private val message: ChatMessageDto,
    private val pendingDeleteMessage: MutableState<ChatMessageDto?>,
) : () -> Unit {
    override fun invoke() {
        setPendingDeleteMessage(pendingDeleteMessage, message)
    }
}
