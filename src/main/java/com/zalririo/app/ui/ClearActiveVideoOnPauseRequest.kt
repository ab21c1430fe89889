/*
 * Pause-request callback that sets the shared active-video id to null, but only when it equals
 * this message's id.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto

private class ClearActiveVideoOnPauseRequest(
    private val message: ChatMessageDto,
    private val activeVideoId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // The id check means a pause request from a message that is no longer active cannot clear
        // another message's selection.
        if (activeVideoId.value == message.id) {
            activeVideoId.value = null
        }
    }
}
