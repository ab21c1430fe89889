/*
 * Merges two chat message lists by id, and provides a comparator for the same ascending-id order.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

import java.util.Comparator

internal fun mergeChatMessages(
    existing: List<ChatMessageDto>,
    incoming: List<ChatMessageDto>,
): List<ChatMessageDto> {
    val byId = LinkedHashMap<Int, ChatMessageDto>()
    existing.forEach { byId[it.id] = it }
    // Incoming messages are written second, so one replaces any existing message with the same id.
    incoming.forEach { byId[it.id] = it }
    return byId.values.sortedBy { it.id }
}

class MergeChatMessagesComparator : Comparator<ChatMessageDto> {
    override fun compare(first: ChatMessageDto, second: ChatMessageDto): Int =
        compareValues(first.id, second.id)
}
