/*
 * Request body carrying the IDs of the members to add to a chat.
 */
package com.zalririo.app.data

data class AddChatMembersRequest(val member_ids: List<Int>)
