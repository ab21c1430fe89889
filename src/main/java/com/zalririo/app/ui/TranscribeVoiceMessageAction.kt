/*
 * Callable that asks the view model to transcribe one voice message, identified by both its chat
 * id and message id.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.ChatMessageDto

class TranscribeVoiceMessageAction(
    private val viewModel: MainViewModel,
    private val liveChat: ChatListItemDto,
    private val message: ChatMessageDto,
) : () -> Unit {
    override fun invoke() {
        viewModel.transcribeVoiceMessage(liveChat.id, message.id)
    }
}
