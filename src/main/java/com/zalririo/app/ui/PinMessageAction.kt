/*
 * Callable that asks the view model to pin the captured message by its id.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

class PinMessageAction(
    private val viewModel: MainViewModel,
    private val message: ChatMessageDto,
) : () -> Unit {
    override fun invoke() {
        viewModel.pinChatMessage(message.id)
    }
}
