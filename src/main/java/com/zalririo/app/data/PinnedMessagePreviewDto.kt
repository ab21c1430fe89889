package com.zalririo.app.data

/**
 * Превью закреплённого сообщения.
 */
data class PinnedMessagePreviewDto(
    val id: Int,
    val text: String,
    val message_type: String = "text",
    val sender_name: String,
    val attachment_url: String? = null,
)
