/*
 * Callable taking an emoji string and toggling that reaction on the captured message through the
 * view model.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

class ToggleMessageReactionAction(
    private val viewModel: MainViewModel,
    private val message: ChatMessageDto,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        viewModel.toggleMessageReaction(message.id, emoji)
    }
}
