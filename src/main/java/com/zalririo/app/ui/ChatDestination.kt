/*
 * Lists the places the chat section can navigate to: one chat thread, group creation, or message
 * search.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatListItemDto

sealed class ChatDestination {
    data class Thread(val chat: ChatListItemDto) : ChatDestination()
    data object CreateGroup : ChatDestination()
    data object MessageSearch : ChatDestination()
}
