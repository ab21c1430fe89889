/*
 * Renders the header subtitle under a chat's title and picks its text by chat type: direct and
 * group chats prefer a live activity label shown in the primary color, while system and saved
 * chats get fixed captions. Group headers can also be tapped, and a tap writes to the two
 * MutableState flags passed in.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.UserDto

@Composable
internal fun ChatThreadSubtitle(
    liveChat: ChatListItemDto,
    keyboardController: SoftwareKeyboardController?,
    emojiPickerOpen: MutableState<Boolean>,
    showMembers: MutableState<Boolean>,
    peerActivityLabel: String?,
    liveMembers: List<UserDto>,
    peerLastSeen: String?,
) {
    Column(
        modifier = Modifier.then(
            if (liveChat.type == "group") {
                // Hides the keyboard and closes the emoji picker before it shows the members, so
                // only the member view is left open; a null keyboardController just skips the
                // hide.
                Modifier.fillMaxWidth().clickable {
                    keyboardController?.hide()
                    emojiPickerOpen.value = false
                    showMembers.value = true
                }
            } else {
                // Other chat types get no click handler.
                Modifier
            },
        ),
    ) {
        Text(liveChat.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Any type outside these four shows only the title line.
        when (liveChat.type) {
            "direct" -> {
                // Fallback order is activity label, then last-seen text, then the offline caption;
                // if both are null, the offline caption shows in the muted color.
                Text(
                    peerActivityLabel ?: peerLastSeen ?: "не в сети",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (peerActivityLabel != null) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }

            "group" -> {
                // With no activity label, the subtitle depends only on how many members the live
                // list holds.
                val count = liveMembers.size
                Text(
                    peerActivityLabel ?: participantsLabel(count),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (peerActivityLabel != null) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }

            "system" -> {
                Text(
                    "Официальные объявления",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            "saved" -> {
                Text(
                    "Заметки и закладки только для вас",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
