/*
 * Builds the action icons for a chat's top bar. Every chat gets a media button that hides the
 * keyboard, closes the emoji picker and sets the showChatMedia flag. System chats stop there
 * through an early return. Other chats also get a mute toggle, which calls
 * MainViewModel.setChatMuted with the inverted chatMuted value and shows a toast. The icon follows
 * chatMuted as it is passed in, so it changes only when the caller recomposes with a new value.
 */
package com.zalririo.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PermMedia
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.zalririo.app.data.ChatListItemDto

/** Иконки в верхней панели (медиа + уведомления). */
@Composable
internal fun ChatTopBarActions(
    liveChat: ChatListItemDto,
    keyboardController: SoftwareKeyboardController?,
    viewModel: MainViewModel,
    chatMuted: Boolean,
    context: Context,
    emojiPickerOpen: MutableState<Boolean>,
    showChatMedia: MutableState<Boolean>,
) {
    if (liveChat.type == "system") {
        IconButton(
            onClick = {
                keyboardController?.hide()
                emojiPickerOpen.value = false
                showChatMedia.value = true
            },
        ) {
            Icon(Icons.Default.PermMedia, contentDescription = "Медиа чата")
        }
        return
    }
    IconButton(
        onClick = {
            keyboardController?.hide()
            emojiPickerOpen.value = false
            showChatMedia.value = true
        },
    ) {
        Icon(Icons.Default.PermMedia, contentDescription = "Медиа чата")
    }
    // The toast text is chosen from the value before the toggle: if chatMuted was false, the call
    // mutes the chat and the toast says notifications are off.
    IconButton(
        onClick = {
            viewModel.setChatMuted(liveChat.id, !chatMuted)
            Toast.makeText(
                context,
                if (!chatMuted) "Уведомления выключены" else "Уведомления включены",
                Toast.LENGTH_SHORT,
            ).show()
        },
    ) {
        Icon(
            if (chatMuted) Icons.Default.NotificationsOff else Icons.Default.Notifications,
            contentDescription = if (chatMuted) "Включить уведомления" else "Выключить уведомления",
        )
    }
}
