package com.zalririo.app.data

/**
 * Only sender_name is required; chat_title may be null when no chat name is given.
 */
data class MessageForwardPreviewDto(
    val sender_name: String,
    /** Название чата, откуда переслано. */
    val chat_title: String? = null,
)
