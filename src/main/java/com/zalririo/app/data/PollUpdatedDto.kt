/*
 * Carries the new PollDto for message message_id in chat chat_id.
 */
package com.zalririo.app.data

data class PollUpdatedDto(
    val message_id: Int,
    val chat_id: Int,
    val poll: PollDto
)
