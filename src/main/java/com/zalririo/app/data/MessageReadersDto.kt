/*
 * Groups reader entries under one message id, defaulting to an empty readers list.
 */
package com.zalririo.app.data

data class MessageReadersDto(
    val message_id: Int,
    val readers: List<MessageReaderDto> = emptyList(),
)
