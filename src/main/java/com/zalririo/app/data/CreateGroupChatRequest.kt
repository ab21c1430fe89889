/*
 * Request body carrying the new group's title and the ids of its members.
 */
package com.zalririo.app.data

data class CreateGroupChatRequest(
    val title: String,
    val member_ids: List<Int>,
)
