/*
 * Request body naming the single user, by user_id, to open a direct chat with.
 */
package com.zalririo.app.data

data class CreateDirectChatRequest(
    val user_id: Int,
)
