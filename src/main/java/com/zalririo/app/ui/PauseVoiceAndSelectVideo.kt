/*
 * Click handler that pauses voice playback and then stores this message's id as the active video.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.util.VoicePlaybackController

private class PauseVoiceAndSelectVideo(
    private val voicePlayback: VoicePlaybackController,
    private val message: ChatMessageDto,
    private val activeVideoId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        voicePlayback.pause()
        // This overwrites any previously active id, because the shared state holds only one id at
        // a time.
        activeVideoId.value = message.id
    }
}
