/*
 * Request body that schedules a text for later sending, optionally as a reply with attachments.
 */
package com.zalririo.app.data

data class ScheduleMessageRequest(
    val text: String,
    val send_at: String,
    val reply_to_message_id: Int? = null,
    val attachment_url: String? = null,
    val attachment_urls: List<String>? = null,
    val client_nonce: String? = null,
)
