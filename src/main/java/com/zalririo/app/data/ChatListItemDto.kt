/*
 * One chat-list entry: members, last message and pinned preview default to null, unread count to
 * zero and can_write to true.
 */
package com.zalririo.app.data

data class ChatListItemDto(
    val id: Int,
    val type: String,
    val title: String,
    val members: List<UserDto>? = null,
    val last_message: ChatMessageDto? = null,
    val unread_count: Int = 0,
    val can_write: Boolean = true,
    val pinned_message: PinnedMessagePreviewDto? = null,
    val is_pinned: Boolean = false,
)
