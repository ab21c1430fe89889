/*
 * Wraps a fixed set of video-note playback states, the context and the video URL into a function
 * object that Compose's DisposableEffect can run. Each call forwards every captured value, plus
 * the effect scope, to videoNoteDisposableEffect and returns the result that function builds. The
 * class holds no logic of its own.
 */
package com.zalririo.app.ui

import android.content.Context
import android.media.MediaPlayer
import android.view.Surface
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class VideoNoteDisposeEffectLambda(
    private val playing: MutableState<Boolean>,
    private val ready: MutableState<Boolean>,
    private val player: MutableState<MediaPlayer?>,
    private val surface: MutableState<Surface?>,
    private val videoSize: MutableState<Pair<Int, Int>?>,
    private val error: MutableState<String?>,
    private val duration: MutableState<Int>,
    private val position: MutableState<Int>,
    private val canPlay: State<Boolean>,
    private val seekPosition: MutableIntState,
    private val currentPosition: MutableIntState,
    private val playbackSpeed: State<Float>,
    private val context: Context,
    private val videoUrl: String,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The scope arrives as an argument, not through the constructor, because Compose supplies it
     * only when the effect runs.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        videoNoteDisposableEffect(
            playing = playing,
            ready = ready,
            player = player,
            surface = surface,
            videoSize = videoSize,
            error = error,
            duration = duration,
            position = position,
            canPlay = canPlay,
            seekPosition = seekPosition,
            currentPosition = currentPosition,
            playbackSpeed = playbackSpeed,
            context = context,
            videoUrl = videoUrl,
            scope = effectScope,
        )
}
