package com.zalririo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.util.DateTimeFormats

internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = "Поиск по сообщениям")
}

/** The avatar of a direct chat's other member; groups have none. */
internal fun chatListAvatarUrl(viewModel: MainViewModel, chat: ChatListItemDto, myId: Int?): String? =
    if (chat.type == "direct") viewModel.avatarUrl(chat.members.orEmpty().firstOrNull { it.id != myId }?.avatar_url) else null

/** One chat in the list: title, the draft or the last message, time and unread count. */
@Composable
fun ChatListRow(
    chat: ChatListItemDto,
    myId: Int?,
    avatarUrl: String?,
    draft: String?,
    muted: Boolean,
    onClick: () -> Unit,
) {
    val last = chat.last_message
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        UserAvatar(username = chat.title, avatarUrl = avatarUrl, size = 48.dp)
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(chat.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false))
                if (muted) Icon(Icons.Filled.NotificationsOff, contentDescription = "Без звука", modifier = Modifier.padding(start = 4.dp))
            }
            val preview = when {
                !draft.isNullOrBlank() -> "Черновик: $draft"
                last == null -> "Нет сообщений"
                last.is_deleted -> "Сообщение удалено"
                else -> (if (last.sender.id == myId) "Вы: " else "") + last.text.ifBlank { "Вложение" }
            }
            Text(
                preview,
                style = MaterialTheme.typography.bodyMedium,
                color = if (!draft.isNullOrBlank()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            last?.let { Text(DateTimeFormats.formatChatListTime(it.created_at), style = MaterialTheme.typography.bodySmall) }
            if (chat.unread_count > 0) {
                Box(
                    Modifier.background(MaterialTheme.colorScheme.primary, CircleShape).padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(chat.unread_count.toString(), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
