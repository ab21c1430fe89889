/*
 * Callable that asks the view model to unpin in the captured chat, identified by chat id only.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatListItemDto

class UnpinMessageAction(
    private val viewModel: MainViewModel,
    private val liveChat: ChatListItemDto,
) : () -> Unit {
    override fun invoke() {
        viewModel.unpinChatMessage(liveChat.id)
    }
}
