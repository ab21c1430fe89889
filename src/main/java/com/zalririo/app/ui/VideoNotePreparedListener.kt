/*
 * Bridges MediaPlayer's prepared callback into Compose state. When a player finishes preparing,
 * onPrepared hands the prepared instance to onVideoNotePrepared, together with the speed, the
 * effect scope and every playback state this listener was built with. The class only carries those
 * references, and all handling happens in that function.
 */
package com.zalririo.app.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class VideoNotePreparedListener(
    private val playbackSpeed: State<Float>,
    private val scope: DisposableEffectScope,
    private val ready: MutableState<Boolean>,
    private val videoSize: MutableState<Pair<Int, Int>?>,
    private val playing: MutableState<Boolean>,
    private val seekPosition: MutableIntState,
    private val currentPosition: MutableIntState,
    private val duration: MutableState<Int>,
    private val position: MutableState<Int>,
    private val player: MutableState<MediaPlayer?>,
) : MediaPlayer.OnPreparedListener {
    /**
     * The callback's own player is passed as preparedPlayer, separately from the shared player
     * state.
     */
    override fun onPrepared(preparedPlayer: MediaPlayer) {
        onVideoNotePrepared(
            playbackSpeed = playbackSpeed,
            scope = scope,
            ready = ready,
            videoSize = videoSize,
            playing = playing,
            seekPosition = seekPosition,
            currentPosition = currentPosition,
            duration = duration,
            position = position,
            player = player,
            preparedPlayer = preparedPlayer,
        )
    }
}
