/*
 * Wraps one message as a () -> Unit callback that hands it, with the forwarding holder, to
 * setForwardingMessage.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto

private class ForwardMessageAction(
    private val message: ChatMessageDto,
    private val forwardingMessage: MutableState<ChatMessageDto?>,
) : () -> Unit {
    override fun invoke() {
        setForwardingMessage(forwardingMessage, message)
    }
}
