/*
 * Releases the video-note recording resources when a Compose disposable effect ends. The dispose
 * method clears the shared recording, file and capture states, so later reads of those states see
 * nothing active.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.io.File

// Stops any active recording, deletes the pending file and unbinds the camera on dispose.
internal class RecorderDisposeEffect(
    scope: DisposableEffectScope,
    private val recordingDelegate: MutableState<Recording?>,
    private val recordingFileDelegate: MutableState<File?>,
    private val context: Context,
    private val videoCaptureDelegate: MutableState<VideoCapture<Recorder>?>
) : DisposableEffectResult {

    override fun dispose() {
        // runCatching swallows any exception from stop, so dispose still goes on to clean up the
        // file and the camera.
        runCatching { recordingDelegate.value?.stop() }
        recordingDelegate.value = null
        // The file is deleted only after the recording has been stopped above.
        recordingFileDelegate.value?.delete()
        recordingFileDelegate.value = null
        // get() blocks until the camera provider future completes, and runCatching hides any
        // failure; unbindAll detaches every bound use case.
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
        // With this null, a later press reports that the camera is not ready instead of recording.
        videoCaptureDelegate.value = null
    }
}
