/*
 * Pairs one user id with one emoji string as a single reaction entry.
 */
package com.zalririo.app.data

data class MessageReactionDto(
    val user_id: Int,
    val emoji: String,
)
