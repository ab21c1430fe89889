/*
 * Renders one video item of a media gallery list: a sender and time label above a video note
 * player, shown only when the message resolves to a URL. Play state lives in the single shared
 * activeVideoId, so only one message id is marked active at a time. Starting a video stops voice
 * playback first. The speed is one state held by this instance, so changing it on one item changes
 * it for every player built here.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.util.DateTimeFormats
import com.zalririo.app.util.VoicePlaybackController

internal class ChatMediaGalleryVideoItemContent(
    private val items: List<ChatMessageDto>,
    private val resolveUrl: (String?) -> String?,
    private val voicePlayback: VoicePlaybackController,
    private val activeVideoId: MutableState<Int?>,
    private val videoSpeed: MutableFloatState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val m = items[index]
        scope.apply {
            // Prefers attachment_url and falls back to the first of attachment_urls; if resolveUrl
            // returns null, this item renders nothing.
            val url = resolveUrl(
                m.attachment_url ?: m.attachment_urls?.firstOrNull(),
            )
            if (url != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "${m.sender.display_name.ifBlank { m.sender.username }} · ${
                            DateTimeFormats.formatUpdatedAt(m.created_at)
                        }",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(6.dp))
                    // isActive is true only when the shared id equals this message's id;
                    // onPlayRequest takes over that slot from whichever video held it.
                    VideoNotePlayer(
                        videoUrl = url,
                        durationText = m.text,
                        isActive = activeVideoId.value == m.id,
                        onPlayRequest = {
                            voicePlayback.stop()
                            activeVideoId.value = m.id
                        },
                        onCompleted = {
                            if (activeVideoId.value == m.id) {
                                // Clears only if this item still holds the slot, so a late
                                // completion does not stop a newer video.
                                activeVideoId.value = null
                            }
                        },
                        onPauseRequest = {
                            if (activeVideoId.value == m.id) {
                                // The same guard as on completion keeps a pause from a replaced
                                // video from clearing the current one.
                                activeVideoId.value = null
                            }
                        },
                        playbackSpeed = videoSpeed.floatValue,
                        onPlaybackSpeedChange = {
                            videoSpeed.floatValue = when (videoSpeed.floatValue) {
                                1f -> 1.5f
                                1.5f -> 2f
                                else -> 1f
                            }
                        },
                    )
                }
            }
        }
    }
}
