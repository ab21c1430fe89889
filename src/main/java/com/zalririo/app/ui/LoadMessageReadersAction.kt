/*
 * Callable that asks the view model to load readers for the captured message's id.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

class LoadMessageReadersAction(
    private val viewModel: MainViewModel,
    private val message: ChatMessageDto,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMessageReaders(message.id)
    }
}
