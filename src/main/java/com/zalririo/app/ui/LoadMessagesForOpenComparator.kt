/*
 * Orders chat messages by ascending id through compareValues, returning a negative, zero or
 * positive result.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

import java.util.Comparator

class LoadMessagesForOpenComparator : Comparator<ChatMessageDto> {
    override fun compare(first: ChatMessageDto, second: ChatMessageDto): Int =
        compareValues(first.id, second.id)
}
