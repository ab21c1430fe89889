/*
 * Runs voiceProgressTick with its captured values each time it is invoked, passing progress and
 * visibleState as mutable holders so that function's writes reach the caller.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.zalririo.app.util.VoicePlaybackController

class VoiceProgressTickAction(
    @JvmField val isActive: Boolean,
    @JvmField val onStop: () -> Unit,
    @JvmField val voicePlayback: VoicePlaybackController,
    @JvmField val position: Int,
    @JvmField val duration: Int,
    @JvmField val path: String,
    @JvmField val progress: MutableFloatState,
    @JvmField val visibleState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // isActive, position, duration and path stay fixed across calls; only the two state
        // holders can change.
        voiceProgressTick(
            isActive, onStop, voicePlayback, position, duration, path,
            progress, visibleState
        )
    }
}
