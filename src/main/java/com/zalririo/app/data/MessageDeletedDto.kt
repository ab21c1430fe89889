/*
 * Names a deleted message by its own id and its chat's id.
 */
package com.zalririo.app.data

data class MessageDeletedDto(
    val message_id: Int,
    val chat_id: Int,
)
