/*
 * Callable that starts one message's video note by pausing voice playback and then marking that
 * message as the active video note.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto

class PauseAndPlayVideoNoteAction(
    private val viewModel: MainViewModel,
    private val message: ChatMessageDto,
    private val activeVideoNoteMessageId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.voicePlayback.pause()
        setActiveVideoNoteMessageId(activeVideoNoteMessageId, message.id)
    }
}
