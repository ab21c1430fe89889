/*
 * Completion callback that clears the shared active-video id, but only while that id still points
 * at this message.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto

private class ClearActiveVideoOnCompleted(
    private val message: ChatMessageDto,
    private val activeVideoId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        // Another message may have become active since; for example, if the id is 7 and this
        // message is 3, the state stays 7.
        if (activeVideoId.value == message.id) {
            activeVideoId.value = null
        }
    }
}
