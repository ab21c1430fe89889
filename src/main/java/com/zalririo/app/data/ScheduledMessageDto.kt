/*
 * One scheduled message in a chat, with its send time, optional reply target and attachments; type
 * and status default to text and pending.
 */
package com.zalririo.app.data

data class ScheduledMessageDto(
    val id: Int,
    val chat_id: Int,
    val text: String,
    val send_at: String,
    val created_at: String,
    val reply_to_message_id: Int? = null,
    val attachment_url: String? = null,
    val attachment_urls: List<String>? = null,
    val message_type: String = "text",
    val status: String = "pending"
)
