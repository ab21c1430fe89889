/*
 * Puts higher message ids first by swapping the arguments, so id 7 sorts before id 3.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

internal class ChatMessageIdDescOrder : Comparator<ChatMessageDto> {
    override fun compare(a: ChatMessageDto, b: ChatMessageDto): Int = compareValues(b.id, a.id)
}
