/*
 * Lets a flow pass each message-deleted event to the model, where it is applied in arrival order.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.MessageDeletedDto
import kotlinx.coroutines.flow.FlowCollector

internal class MessageDeletedCollector(
    private val model: MainViewModel,
) : FlowCollector<MessageDeletedDto> {
    override suspend fun emit(dto: MessageDeletedDto) {
        model.applyMessageDeleted(dto)
    }
}
