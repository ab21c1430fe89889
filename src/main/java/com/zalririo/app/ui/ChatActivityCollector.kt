/*
 * Lets a flow pass each chat activity event straight to the model, where it is applied in the
 * order it arrives.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatActivityDto
import kotlinx.coroutines.flow.FlowCollector

internal class ChatActivityCollector(
    private val model: MainViewModel,
) : FlowCollector<ChatActivityDto> {
    override suspend fun emit(dto: ChatActivityDto) {
        model.applyChatActivity(dto)
    }
}
