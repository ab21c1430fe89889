/*
 * Packages the captured playback flags, controller, callback and clip details as a no-argument
 * action that calls chatVoiceToggle.
 */
package com.zalririo.app.ui

import com.zalririo.app.util.VoicePlaybackController

class ChatVoiceToggleAction(
    @JvmField val isPlaying: Boolean,
    @JvmField val isPaused: Boolean,
    @JvmField val voicePlayback: VoicePlaybackController,
    @JvmField val onComplete: () -> Unit,
    @JvmField val position: Int,
    @JvmField val duration: Int,
    @JvmField val path: String
) : () -> Unit {

    override fun invoke() {
        // The flags are fixed at construction, so a stale instance acts on the old state.
        chatVoiceToggle(
            isPlaying, isPaused, voicePlayback, onComplete,
            position, duration, path
        )
    }
}
