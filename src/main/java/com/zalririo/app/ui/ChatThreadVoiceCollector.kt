/*
 * Starts the next playable voice message after the one whose id is emitted, but only while
 * playback belongs to this chat.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.State
import com.zalririo.app.data.ChatMessageDto
import kotlinx.coroutines.flow.FlowCollector

internal class ChatThreadVoiceCollector(
    private val viewModel: MainViewModel,
    private val chat: com.zalririo.app.data.ChatListItemDto,
    private val messagesLatest: State<List<ChatMessageDto>>
) : FlowCollector<Int> {
    override suspend fun emit(mid: Int) {
        val p = viewModel.voicePlayback.state.value
        if (p == null || p.chatId != chat.id) return
        val msgs = messagesLatest.value
        val i = msgs.indexOfFirst { it.id == mid }
        if (i < 0) return
        // Only messages after index i are checked, in list order, skipping deleted ones and those
        // with a null or blank attachment; e.g. with ids [3, 7, 9] and 7 emitted, only 9 is
        // checked.
        val next = msgs.asSequence().drop(i + 1).firstOrNull { m ->
            m.message_type == "voice" && !m.is_deleted && !m.attachment_url.isNullOrBlank()
        } ?: return
        // If avatarUrl gives null, nothing plays.
        val audioUrl = viewModel.avatarUrl(next.attachment_url) ?: return
        viewModel.voicePlayback.play(next.id, chat.id, audioUrl)
    }
}
