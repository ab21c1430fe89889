/*
 * Renders the chat-list row at a given index, looking up that chat's draft and muted flag by its
 * id and opening the chat through the view model on tap.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.zalririo.app.data.ChatListItemDto

@Composable
internal fun LazyItemScope.ChatListItem(
        items: List<ChatListItemDto>,
        index: Int,
        myId: Int?,
        viewModel: MainViewModel,
        drafts: State<Map<Int, String>>,
        mutedChats: State<Set<Int>>
) {
    val item = items[index]
    val avatar = chatListAvatarUrl(viewModel, item, myId)
    // A chat with no saved draft gets null here.
    val draft = drafts.value[item.id]
    val isMuted = mutedChats.value.contains(item.id)
    ChatListRow(
            chat = item,
            myId = myId,
            avatarUrl = avatar,
            draft = draft,
            muted = isMuted,
            onClick = { viewModel.openChat(item) }
    )
}
