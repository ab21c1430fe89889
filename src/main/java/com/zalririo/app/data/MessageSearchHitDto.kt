package com.zalririo.app.data

/**
 * Результат поиска сообщений. Содержит само сообщение + название чата,
 * к которому оно относится.
 */
data class MessageSearchHitDto(
    val id: Int,
    val chat_id: Int,
    val chat_title: String,
    val chat_type: String,
    val sender: UserDto,
    val text: String,
    val created_at: String,
    val message_type: String = "text",
    val attachment_url: String? = null,
)
