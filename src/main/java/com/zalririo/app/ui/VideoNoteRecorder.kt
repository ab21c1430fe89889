/*
 * Shows a full-screen dialog with a circular camera preview. Pressing and holding a button records
 * a short MP4 video note with CameraX, and releasing it hands the file to the caller. A binding
 * effect builds a low-quality Recorder whenever the preview view or lens changes and publishes the
 * resulting VideoCapture, which the press handler uses to start a recording. The recording's
 * listener runs on the main executor to finalize, check and deliver the file, while a polling
 * effect drives the timer and stops at the cap. Shared Compose state links these pieces, and a
 * dispose effect stops any recording, deletes its partial file and unbinds the camera.
 */
package com.zalririo.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FiberManualRecord
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlinx.coroutines.delay

/**
 * Cap in seconds, enforced three ways: the output duration limit, the timer loop and the clamping
 * of the reported duration.
 */
private const val MaxVideoNoteSeconds = 60
/**
 * Target encoder bit rate in bits per second, passed to the Recorder.
 */
private const val VideoNoteBitRate = 480_000
/**
 * 20 * 1024 * 1024 = 20,971,520 bytes, used as the output file size limit; reaching it finalizes
 * with a limit error that is still treated as success.
 */
private const val VideoNoteMaxBytes = 20L * 1024L * 1024

/**
 * Round video note recorder: hold to record up to [MaxVideoNoteSeconds] sec, release to send.
 */
@Composable
fun VideoNoteRecorderDialog(
    onDismiss: () -> Unit,
    onRecorded: (file: File, durationSec: Int) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Main-thread executor on which CameraX delivers recording events, so the listener can write
    // Compose state directly.
    val mainExecutor = remember { ContextCompat.getMainExecutor(context) }
    // Starts on the front camera; changing it re-runs the binding effect, which rebinds with the
    // other lens.
    var lensFacing by remember { mutableIntStateOf(CameraSelector.LENS_FACING_FRONT) }
    // Null until binding succeeds, and null again after a bind failure or disposal; the record
    // button refuses to start while it is null.
    var videoCapture by remember { mutableStateOf<VideoCapture<Recorder>?>(null) }
    // Non-null from start() until the Finalize event; requestStop, the lens switch and the timer
    // display check it to tell whether a recording is in progress.
    var recording by remember { mutableStateOf<Recording?>(null) }
    // Kept so the dispose effect can delete a file whose recording never finalized.
    var recordingFile by remember { mutableStateOf<File?>(null) }
    // Decides in the Finalize handler whether the file is delivered or deleted. It is set true at
    // start so that limit-triggered stops still send, and requestStop overwrites it.
    var pendingSend by remember { mutableStateOf(false) }
    // True only between the Start event and a stop request or Finalize; drives the red styling and
    // the timer loop.
    var isRecording by remember { mutableStateOf(false) }
    var recordStartMs by remember { mutableLongStateOf(0L) }
    var elapsedSec by remember { mutableIntStateOf(0) }
    var statusText by remember { mutableStateOf("Удерживайте для записи") }
    var bindError by remember { mutableStateOf<String?>(null) }
    // Holds the PreviewView created by the AndroidView factory; its arrival is what first triggers
    // camera binding.
    val previewView = remember { mutableStateOf<PreviewView?>(null) }
    // The recording listener outlives the composition it was created in, so it reads the callbacks
    // through these holders to reach the latest lambdas.
    val onRecordedLatest = rememberUpdatedState(onRecorded)
    val onDismissLatest = rememberUpdatedState(onDismiss)

    // Does nothing without an active recording. The send flag is stored before stopping so the
    // later Finalize event knows what to do. isRecording is cleared at once so the UI leaves the
    // recording state before Finalize arrives, and failures from stop() are swallowed.
    fun requestStop(send: Boolean) {
        val active = recording ?: return
        pendingSend = send
        isRecording = false
        runCatching { active.stop() }
    }

    // Ignores the call if a recording is already active. Each recording gets a timestamp-named
    // file in the cache directory.
    fun startRecording(capture: VideoCapture<Recorder>) {
        if (recording != null) return
        val file = File(context.cacheDir, "video-note-${System.currentTimeMillis()}.mp4")
        recordingFile = file
        pendingSend = true
        // Monotonic clock shared by the timer and the final duration, so wall-clock changes do not
        // affect either.
        recordStartMs = SystemClock.elapsedRealtime()
        elapsedSec = 0
        statusText = "Идёт запись…"

        val outputOptions = FileOutputOptions.Builder(file)
            .setFileSizeLimit(VideoNoteMaxBytes)
            .setDurationLimitMillis((MaxVideoNoteSeconds * 1000).toLong())
            .build()

        val pendingRecording = capture.output.prepareRecording(context, outputOptions)
        // Audio is added only when the microphone permission is already granted; otherwise the
        // note has no sound.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingRecording.withAudioEnabled()
        }

        // Start marks the UI as recording; Finalize is the single place that clears state and
        // decides the file's fate.
        recording = pendingRecording.start(mainExecutor) { event ->
            when (event) {
                is VideoRecordEvent.Start -> {
                    isRecording = true
                }

                is VideoRecordEvent.Finalize -> {
                    isRecording = false
                    recording = null
                    // Read before the reset so that a later recording cannot see this one's flag.
                    val shouldSend = pendingSend
                    pendingSend = false
                    recordingFile = null
                    // Whole seconds since start, clamped to 60. For example, a release after 800
                    // ms gives 0, so the file is discarded as too short, while 61,300 ms gives 61,
                    // clamped to 60.
                    val durationSec = ((SystemClock.elapsedRealtime() - recordStartMs) / 1000L)
                        .toInt()
                        .coerceAtMost(MaxVideoNoteSeconds)

                    // Hitting the size or duration limit still yields a usable file.
                    val hasError = event.hasError() &&
                        event.error != VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED &&
                        event.error != VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED

                    // Delivery needs no real error, a send request and a non-empty file; any other
                    // outcome deletes the file and resets or reports the status.
                    if (!hasError && shouldSend && file.exists() && file.length() > 0L) {
                        if (durationSec < 1) {
                            file.delete()
                            statusText = "Слишком короткое видео"
                        } else {
                            // Moves the recording into a pending-video-notes folder under a new
                            // name; if any step of the copy fails, the original cache file is
                            // delivered instead.
                            val sendFile = runCatching {
                                val sendDir = File(context.cacheDir, "pending-video-notes").apply { mkdirs() }
                                val copy = File(sendDir, "send-${System.currentTimeMillis()}.mp4")
                                file.copyTo(copy, overwrite = true)
                                file.delete()
                                copy
                            }.getOrElse { file }
                            // Delivers the file and duration, then closes the dialog through the
                            // latest onDismiss.
                            onRecordedLatest.value(sendFile, durationSec)
                            onDismissLatest.value()
                        }
                    } else {
                        file.delete()
                        statusText = if (hasError) "Не удалось записать видео" else "Удерживайте для записи"
                    }
                }
            }
        }
    }

    // Restarts whenever recording begins or a new start time is set. While recording, it
    // recomputes elapsed seconds every 200 ms. On reaching 60 it stops with send, so the file is
    // delivered even if the button is still held.
    LaunchedEffect(isRecording, recordStartMs) {
        while (isRecording) {
            elapsedSec = ((SystemClock.elapsedRealtime() - recordStartMs) / 1000L)
                .toInt()
                .coerceAtMost(MaxVideoNoteSeconds)
            if (elapsedSec >= MaxVideoNoteSeconds) {
                requestStop(send = true)
                break
            }
            delay(200L)
        }
    }

    // Runs when the preview view first exists, when the lens changes or when the lifecycle owner
    // changes. unbindAll clears earlier use cases so the new preview and capture replace them.
    LaunchedEffect(previewView.value, lensFacing, lifecycleOwner) {
        val view = previewView.value ?: return@LaunchedEffect
        runCatching {
            // get() waits for the provider future; a failure here only sets the error text and
            // leaves videoCapture as it was.
            ProcessCameraProvider.getInstance(context).get()
        }.onSuccess { provider ->
            runCatching {
                provider.unbindAll()

                val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                // Prefers the lowest available quality, then SD, falling back to anything below
                // SD, which keeps files small alongside the bit-rate target.
                val recorder = Recorder.Builder()
                    .setQualitySelector(
                        QualitySelector.fromOrderedList(
                            listOf(Quality.LOWEST, Quality.SD),
                            FallbackStrategy.lowerQualityThan(Quality.SD),
                        ),
                    )
                    .setTargetVideoEncodingBitRate(VideoNoteBitRate)
                    .build()
                val capture = VideoCapture.withOutput(recorder)
                val cameraSelector = CameraSelector.Builder()
                    .requireLensFacing(lensFacing)
                    .build()

                // CameraX opens and closes the camera with this lifecycle; the capture is
                // published only after binding succeeds.
                provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, capture)
                videoCapture = capture
                bindError = null
            }.onFailure { error ->
                videoCapture = null
                // The message is shown over the preview circle; videoCapture is cleared so that
                // presses report the camera is still loading.
                bindError = error.message ?: "Камера недоступна"
            }
        }.onFailure { error ->
            bindError = error.message ?: "Камера недоступна"
        }
    }

    // Keyed on Unit, so this cleanup runs once, when the dialog leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            recording?.stop()
            recording = null
            // Deletes the partial file of a recording that had not finalized yet.
            if (recordingFile != null) {
                recordingFile?.delete()
                recordingFile = null
            }
            val provider = runCatching {
                ProcessCameraProvider.getInstance(context).get()
            }.getOrNull()
            provider?.unbindAll()
            videoCapture = null
        }
    }

    // A dismiss request, such as a back press, cancels any recording without sending before
    // notifying the caller.
    Dialog(
        onDismissRequest = {
            requestStop(send = false)
            onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 280 dp circle clips the preview; its border turns red and thicker while
                // recording.
                Box(
                    modifier = Modifier
                        .size(280.dp)
                        .clip(CircleShape)
                        .border(
                            width = if (isRecording) 4.dp else 2.dp,
                            color = if (isRecording) Color(0xFFE53935) else Color.White.copy(alpha = 0.55f),
                            shape = CircleShape,
                        )
                        .background(Color.DarkGray),
                    contentAlignment = Alignment.Center,
                ) {
                    AndroidView(
                        factory = { ctx ->
                            PreviewView(ctx).apply {
                                layoutParams = FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                )
                                scaleType = PreviewView.ScaleType.FILL_CENTER
                                // COMPATIBLE mode renders through a TextureView, which follows the
                                // parent's circular clip.
                                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                            }.also { previewView.value = it }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                    bindError?.let { message ->
                        Text(
                            text = message,
                            modifier = Modifier.padding(16.dp),
                            color = Color.White,
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))
                // Shows the status text only when nothing is recording, and otherwise minutes and
                // seconds: elapsedSec 45 renders "0:45" and 60 renders "1:00". Between a stop
                // request and Finalize, the last timer value stays visible.
                Text(
                    text = if (!isRecording && recording == null) {
                        statusText
                    } else {
                        "%d:%02d".format(elapsedSec / 60, elapsedSec % 60)
                    },
                    color = Color.White,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "До 60 сек · отпустите, чтобы отправить",
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(28.dp))

                Box(
                    modifier = Modifier
                        .size(84.dp)
                        .clip(CircleShape)
                        .background(if (isRecording) Color(0xFFE53935) else Color.White.copy(alpha = 0.2f))
                        .border(3.dp, Color.White, CircleShape)
                        .pointerInput(videoCapture) {
                            // The gesture block is keyed on videoCapture, so it restarts with the
                            // new instance after a rebind. A press starts recording, suspends
                            // until release, then stops with send; presses before binding only
                            // update the status.
                            detectTapGestures(
                                onPress = {
                                    val capture = videoCapture
                                    if (capture == null) {
                                        statusText = "Камера ещё загружается"
                                        return@detectTapGestures
                                    }
                                    startRecording(capture)
                                    awaitRelease()
                                    requestStop(send = true)
                                },
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.FiberManualRecord,
                        contentDescription = "Запись видеосообщения",
                        modifier = Modifier.size(40.dp),
                        tint = if (isRecording) Color.White else Color(0xFFE53935),
                    )
                }
            }

            // Cancels any recording without sending, then closes the dialog.
            IconButton(
                onClick = {
                    requestStop(send = false)
                    onDismiss()
                },
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            ) {
                Icon(Icons.Filled.Close, contentDescription = "Закрыть", tint = Color.White)
            }

            // Lens switching is ignored during a recording, because rebinding would unbind the
            // capture being recorded.
            IconButton(
                onClick = {
                    if (recording != null) return@IconButton
                    lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                        CameraSelector.LENS_FACING_FRONT
                    } else {
                        CameraSelector.LENS_FACING_BACK
                    }
                },
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
            ) {
                Icon(
                    Icons.Filled.Cameraswitch,
                    contentDescription = "Сменить камеру",
                    tint = Color.White,
                )
            }
        }
    }
}
