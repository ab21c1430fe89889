/*
 * Callable bound to one message that clears the shared active video-note id when that message's
 * note stops.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto

class ClearVideoNoteOnStopAction(
    private val message: ChatMessageDto,
    private val activeVideoNoteMessageId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Clears only when this message is the active one, so a stop from any other message leaves
        // the current id untouched.
        if (getActiveVideoNoteMessageId(activeVideoNoteMessageId) == message.id) {
            setActiveVideoNoteMessageId(activeVideoNoteMessageId, null)
        }
    }
}
