/*
 * Orders chat messages by ascending id. Equal ids compare as zero, so a stable sort keeps their
 * existing order.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

private class MainViewModelMessageIdComparator : Comparator<ChatMessageDto> {
    override fun compare(a: ChatMessageDto, b: ChatMessageDto) = compareValues(a.id, b.id)
}
