/*
 * Drives one press of a hold-to-record control. On press it checks that a capture use case exists
 * and hands every shared state and callback to startRecording. It then suspends until the pointer
 * lifts or the gesture is cancelled, and passes that outcome to requestStop. The class holds no
 * state of its own; all values live in the Compose states passed in, so its changes are visible to
 * any other code holding the same states.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import java.io.File
import java.util.concurrent.Executor

// Обработчик нажатия: запись начинается при нажатии и останавливается после отпускания.
internal class VideoNoteRecorderPressHandler(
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
    /**
     * Suspends for the whole gesture, from press until release or cancellation.
     */
    suspend fun onPress(scope: PressGestureScope, offset: Offset) {
        // With no capture bound yet, the press only sets a status message and returns, so no
        // recording starts and tryAwaitRelease is never reached.
        val capture = videoCaptureDelegate.value ?: run {
            statusTextDelegate.value = "Камера ещё не готова"
            return
        }
        // The non-null capture read above is passed in, rather than the state being read again.
        startRecording(
            context,
            mainExecutor,
            recordingDelegate,
            recordingFileDelegate,
            pendingSendDelegate,
            startedAtDelegate,
            elapsedSecDelegate,
            statusTextDelegate,
            onRecordedLatest,
            onDismissLatest,
            isRecordingDelegate,
            capture
        )
        // tryAwaitRelease returns true when the pointer is lifted and false when the gesture is
        // cancelled.
        val released = scope.tryAwaitRelease()
        // requestStop receives the released flag, so it can treat a normal release differently
        // from a cancellation.
        requestStop(recordingDelegate, pendingSendDelegate, isRecordingDelegate, released)
    }
}
