/*
 * Shows a one-row banner for the chat's pinned message: a pin icon, a fixed label and a
 * single-line preview built by pinnedMessagePreview from the pinned DTO. Outside system and saved
 * chats it also shows a close button that asks the view model to unpin by chat id. Nothing here
 * holds state, and each composition reads liveChat and pinned as they were passed in.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.PinnedMessagePreviewDto

internal class PinnedMessageBar(
    private val liveChat: ChatListItemDto,
    private val viewModel: MainViewModel,
    private val pinned: PinnedMessagePreviewDto,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description because the label text beside it already names
            // the banner.
            Icon(
                imageVector = Icons.Default.PushPin,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            // weight(1f) gives the text column all the width left after the icon and button. The
            // close button stays at the row end, and a long preview is cut short instead of
            // pushing the button off.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Закреплённое",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
                // maxLines = 1 with Ellipsis keeps the banner one line tall whatever the preview
                // length.
                Text(
                    text = pinnedMessagePreview(pinned),
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // System and saved chats offer no unpin button
            if (liveChat.type !in listOf("system", "saved")) {
                // Only the chat id is sent; the pinned DTO is not passed to unpinChatMessage.
                IconButton(
                    onClick = { viewModel.unpinChatMessage(liveChat.id) },
                    modifier = Modifier.size(32.dp),
                ) {
                    Icon(Icons.Default.Close, null, Modifier.size(16.dp))
                }
            }
        }
    }
}
