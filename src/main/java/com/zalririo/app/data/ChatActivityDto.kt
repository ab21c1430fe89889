/*
 * Pairs a chat id and user id with an activity string.
 */
package com.zalririo.app.data

data class ChatActivityDto(val chat_id: Int, val user_id: Int, val activity: String)
