/*
 * A queued chat send; by default localId is a fresh random UUID and createdAt is the current time
 * in epoch milliseconds.
 */
package com.zalririo.app.data

import java.util.UUID

data class PendingChatMessage(
    val localId: String = UUID.randomUUID().toString(),
    val chatId: Int,
    val text: String,
    val clientNonce: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
)
