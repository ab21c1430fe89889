/*
 * Renders one voice item of a media gallery list: a sender and time label, then a voice message
 * player when the attachment resolves to a URL. Unlike the video item, the label stays visible
 * even when no URL is found. The shared VoicePlaybackController, the message id and the chat id
 * are passed to the player.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.util.DateTimeFormats
import com.zalririo.app.util.VoicePlaybackController

internal class ChatMediaGalleryVoiceItemContent(
    private val items: List<ChatMessageDto>,
    private val resolveUrl: (String?) -> String?,
    private val voicePlayback: VoicePlaybackController,
    private val chatId: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        scope.apply {
            // Prefers attachment_url and falls back to the first entry of attachment_urls.
            val url = resolveUrl(
                m.attachment_url ?: m.attachment_urls?.firstOrNull(),
            )
            Column(Modifier.fillMaxWidth()) {
                // Shows display_name, or username when display_name is blank, then the formatted
                // creation time.
                Text(
                    "${m.sender.display_name.ifBlank { m.sender.username }} · ${
                        DateTimeFormats.formatUpdatedAt(m.created_at)
                    }",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
                // With no URL, only the label and spacer remain.
                if (url != null) {
                    VoiceMessagePlayer(
                        controller = voicePlayback,
                        messageId = m.id,
                        chatId = chatId,
                        url = url,
                        durationHint = m.text,
                    )
                }
            }
        }
    }
}
