/*
 * Same descending-id order, private to this file: id 9 sorts before id 2.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

private class ChatMessageIdDescOrderAlt : Comparator<ChatMessageDto> {
    override fun compare(a: ChatMessageDto, b: ChatMessageDto): Int = compareValues(b.id, a.id)
}
