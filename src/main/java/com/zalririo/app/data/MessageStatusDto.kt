package com.zalririo.app.data

/** Статус доставки сообщения. */
data class MessageStatusDto(
    val message_id: Int,
    val chat_id: Int,
    val status: String,
)
