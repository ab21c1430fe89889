/*
 * Ties a list of reactions to one message and chat id; reactions default to an empty list when
 * omitted.
 */
package com.zalririo.app.data

data class MessageReactionsChangedDto(
    val message_id: Int,
    val chat_id: Int,
    val reactions: List<MessageReactionDto> = emptyList(),
)
