/*
 * Lets a flow pass each updated message to the model, where it is applied in arrival order.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto
import kotlinx.coroutines.flow.FlowCollector

internal class MessageUpdatedCollector(
    private val model: MainViewModel,
) : FlowCollector<ChatMessageDto> {
    override suspend fun emit(dto: ChatMessageDto) {
        model.applyMessageUpdated(dto)
    }
}
