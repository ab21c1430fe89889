/*
 * Attaches video-note press handling to a pointer input scope. The detect method builds one press
 * handler from the shared states and passes each press reported by detectTapGestures to that
 * handler's onPress. Because detect is an extension on PointerInputScope, it can only run inside a
 * pointer input block, and it suspends for as long as that block keeps listening.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import java.io.File
import java.util.concurrent.Executor

/**
 * Forwards its twelve constructor values unchanged to the press handler and reads none of them
 * itself.
 */
internal class VideoNoteRecorderTapDetector(
    private val videoCaptureDelegate: MutableState<VideoCapture<Recorder>?>,
    private val statusTextDelegate: MutableState<String>,
    private val context: Context,
    private val mainExecutor: Executor,
    private val recordingDelegate: MutableState<Recording?>,
    private val recordingFileDelegate: MutableState<File?>,
    private val pendingSendDelegate: MutableState<Boolean>,
    private val startedAtDelegate: MutableLongState,
    private val elapsedSecDelegate: MutableIntState,
    private val onRecordedLatest: State<(File, Int) -> Unit>,
    private val onDismissLatest: State<() -> Unit>,
    private val isRecordingDelegate: MutableState<Boolean>
) {
    suspend fun PointerInputScope.detect() {
        // One handler is built per detect call and reused for every press, which works because the
        // handler keeps nothing but these shared references.
        val handler = VideoNoteRecorderPressHandler(
            videoCaptureDelegate, statusTextDelegate, context, mainExecutor,
            recordingDelegate, recordingFileDelegate, pendingSendDelegate,
            startedAtDelegate, elapsedSecDelegate, onRecordedLatest,
            onDismissLatest, isRecordingDelegate
        )
        // Inside onPress, this is the PressGestureScope that the handler needs for
        // tryAwaitRelease. Only onPress is supplied, so taps, double taps and long presses get no
        // separate callbacks.
        detectTapGestures(
            onPress = { offset -> handler.onPress(this, offset) }
        )
    }
}
