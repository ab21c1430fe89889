/*
 * Shows a video note as a round 220 dp thumbnail and, once tapped, plays it in a full-screen
 * dialog with a circular TextureView, a seek slider and a speed button. The thumbnail pulls one
 * frame off the main thread with MediaMetadataRetriever. The dialog creates a MediaPlayer only
 * after its TextureView provides a Surface, and releases it when that surface or the URL changes.
 * Playback speed is hoisted: the button only reports the next value through onPlaybackSpeedChange,
 * and an effect pushes the playbackSpeed parameter it gets back into the player. Whether this note
 * is active is also decided by the caller, through isActive and the play and pause callbacks.
 */
package com.zalririo.app.ui

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Cycle order for the speed button; nextVideoNoteSpeed wraps from the last entry back to the
 * first.
 */
private val VideoNotePlaybackSpeeds = listOf(1f, 1.5f, 2f)

/**
 * Matching uses a 0.01 tolerance so a float such as 1.4999 still shows as "1.5x"; any value not
 * near 1.5 or 2, such as 1.25, is shown as "1x".
 */
internal fun formatVideoNoteSpeed(speed: Float): String = when {
    kotlin.math.abs(speed - 1.5f) < 0.01f -> "1.5x"
    kotlin.math.abs(speed - 2f) < 0.01f -> "2x"
    else -> "1x"
}

private fun nextVideoNoteSpeed(current: Float): Float {
    // Same tolerant match; the index is -1 when current is not one of the listed speeds.
    val index = VideoNotePlaybackSpeeds.indexOfFirst { kotlin.math.abs(it - current) < 0.01f }
    // An unknown speed is treated as index 0, so 1.25 steps to 1.5 rather than to 1.
    val next = (if (index < 0) 0 else index) + 1
    // Modulo wraps the end: 2 is index 2, next is 3, 3 % 3 = 0, giving 1.
    return VideoNotePlaybackSpeeds[next % VideoNotePlaybackSpeeds.size]
}

private fun applyVideoNoteSpeed(player: MediaPlayer, speed: Float) {
    runCatching {
        // Speed is clamped to 0.5..2 before it is set; runCatching swallows any exception the
        // player throws in its current state, leaving the speed unchanged.
        player.playbackParams = player.playbackParams.setSpeed(speed.coerceIn(0.5f, 2f))
    }
}

/**
 * Draws the thumbnail and owns the expanded flag; the dialog is composed only while expanded is
 * true, and both of its exit paths clear the flag before notifying the caller.
 */
@Composable
fun VideoNotePlayer(
    videoUrl: String,
    durationText: String,
    isActive: Boolean,
    onPlayRequest: () -> Unit,
    onPauseRequest: () -> Unit,
    onCompleted: () -> Unit,
    playbackSpeed: Float = 1f,
    onPlaybackSpeedChange: (Float) -> Unit = {}
) {
    // All three states are keyed on videoUrl, so a new URL resets to collapsed, no frame and
    // loading.
    var expanded by remember(videoUrl) { mutableStateOf(false) }
    var previewFrame by remember(videoUrl) { mutableStateOf<Bitmap?>(null) }
    var previewLoading by remember(videoUrl) { mutableStateOf(true) }

    LaunchedEffect(videoUrl) {
        previewLoading = true
        // Frame extraction runs on Dispatchers.IO because reading a file or remote source blocks.
        previewFrame = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                // Any failure while setting the source or decoding yields a null frame, so the
                // circle stays dark but loading still ends and the play icon appears.
                runCatching {
                    setVideoNoteDataSource(retriever, videoUrl)
                    retriever.frameAtTime
                }.getOrNull()
            } finally {
                // Released in finally, so the retriever is freed on success, on failure and on
                // coroutine cancellation alike.
                runCatching { retriever.release() }
            }
        }
        // Only after this does the thumbnail accept taps.
        previewLoading = false
    }

    // Closes the open dialog and reports a pause when the caller turns isActive off.
    LaunchedEffect(isActive) {
        if (!isActive && expanded) {
            expanded = false
            onPauseRequest()
        }
    }

    Box(
        modifier = Modifier
            .size(220.dp)
            .clip(CircleShape)
            .background(Color(0xFF1A1A1A))
            .border(2.dp, Color.White.copy(alpha = 0.18f), CircleShape)
            .clickable(enabled = !previewLoading) {
                // The caller is notified before the dialog opens; the dialog itself creates and
                // starts the player.
                onPlayRequest()
                expanded = true
            },
        contentAlignment = Alignment.Center
    ) {
        // The frame is cropped to fill the circle; while it is null only the dark background
        // shows.
        previewFrame?.let { frame ->
            Image(
                bitmap = frame.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        if (previewLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                Icons.Default.PlayArrow,
                contentDescription = "Смотреть видеосообщение",
                modifier = Modifier
                    .size(56.dp)
                    .background(Color.Black.copy(alpha = 0.35f), CircleShape)
                    .padding(8.dp),
                tint = Color.White.copy(alpha = 0.95f)
            )
        }
        // Shows the caller's duration label with its emoji prefix removed, or 0:00 if nothing is
        // left.
        Text(
            text = stripVideoNoteEmoji(durationText),
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 14.dp)
                .background(Color.Black.copy(alpha = 0.45f), CircleShape)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.labelMedium
        )
    }

    // Dismissal maps to onPauseRequest and a natural end maps to onCompleted.
    if (expanded) {
        VideoNoteExpandedDialog(
            videoUrl = videoUrl,
            durationText = durationText,
            playbackSpeed = playbackSpeed,
            onPlaybackSpeedChange = onPlaybackSpeedChange,
            onDismiss = {
                expanded = false
                onPauseRequest()
            },
            onCompleted = {
                expanded = false
                onCompleted()
            }
        )
    }
}

/**
 * Plays one URL inside a dialog. State flows one way: the TextureView listener sets surface, the
 * DisposableEffect turns a non-null surface into a prepared MediaPlayer, and the player's
 * listeners update the flags that drive the overlay, the slider and the polling loop.
 */
@Composable
private fun VideoNoteExpandedDialog(
    videoUrl: String,
    durationText: String,
    playbackSpeed: Float,
    onPlaybackSpeedChange: (Float) -> Unit,
    onDismiss: () -> Unit,
    onCompleted: () -> Unit
) {
    val context = LocalContext.current
    val config = LocalConfiguration.current
    // 82% of the shorter screen side, capped: a 360 x 800 dp screen gives 295.2 dp, while a 600 dp
    // side would give 492 dp and is capped to 420.
    val circleSize = (minOf(config.screenWidthDp, config.screenHeightDp).dp * 0.82f)
        .coerceAtMost(420.dp)

    // These flags are written by the player listeners and the tap handler; the UI reads them to
    // pick the overlay and to enable the controls.
    var playing by remember { mutableStateOf(false) }
    var ready by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var durationMs by remember { mutableIntStateOf(0) }
    var positionMs by remember { mutableIntStateOf(0) }
    // While userSeeking is true the slider shows seekValue and the polling loop stops, so polled
    // positions do not fight the drag.
    var userSeeking by remember { mutableStateOf(false) }
    var seekValue by remember { mutableFloatStateOf(0f) }

    // Held in state so the effects keyed on them restart when they change.
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var surface by remember { mutableStateOf<Surface?>(null) }
    var textureView by remember { mutableStateOf<TextureView?>(null) }
    // Last known video dimensions, reused to recompute the crop whenever the view or the surface
    // changes size.
    var videoSize by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // Listeners are registered once per player, so they read these holders to get the newest
    // callback and speed rather than the values captured when they were created.
    val onCompletedLatest = rememberUpdatedState(onCompleted)
    val speedLatest = rememberUpdatedState(playbackSpeed)

    // Keyed on the surface, so no player exists until the TextureView has a Surface; when the
    // surface goes away or the URL changes, onDispose releases the old player before a new one is
    // built.
    DisposableEffect(videoUrl, surface) {
        val activeSurface = surface
        if (activeSurface == null) {
            onDispose { }
        } else {
            // Resets the flags for a fresh load, since the same dialog may load again after a
            // surface change.
            loading = true
            failed = false
            ready = false
            playing = false
            val mp = MediaPlayer()
            player = mp
            // The size can arrive before or after preparation; the crop is applied as soon as
            // either event supplies dimensions.
            mp.setOnVideoSizeChangedListener { _, width, height ->
                videoSize = width to height
                textureView?.let { applyCenterCrop(it, width, height) }
            }
            // Preparation leads straight into playback; the duration is clamped so a negative
            // value reads as 0 and the polling loop retries it later.
            mp.setOnPreparedListener {
                ready = true
                loading = false
                failed = false
                durationMs = mp.duration.coerceAtLeast(0)
                positionMs = 0
                // Applies the latest requested speed before starting.
                applyVideoNoteSpeed(mp, speedLatest.value)
                // Falls back to videoWidth and videoHeight when no size event came before
                // preparation; zero sizes are ignored, and the crop then waits for the size
                // listener.
                val knownSize = videoSize
                if (knownSize != null) {
                    textureView?.let { applyCenterCrop(it, knownSize.first, knownSize.second) }
                } else {
                    val width = mp.videoWidth
                    val height = mp.videoHeight
                    if (width > 0 && height > 0) {
                        videoSize = width to height
                        textureView?.let { applyCenterCrop(it, width, height) }
                    }
                }
                // If start throws, playing stays false and the play icon remains.
                runCatching {
                    mp.start()
                    playing = true
                }
            }
            // Pins the position to the full duration so the slider ends at its right edge, then
            // calls the newest onCompleted.
            mp.setOnCompletionListener {
                playing = false
                positionMs = durationMs
                onCompletedLatest.value()
            }
            // Returning true marks the error as handled, so MediaPlayer does not also fire the
            // completion listener; the overlay switches to the failure text.
            mp.setOnErrorListener { _, _, _ ->
                playing = false
                ready = false
                loading = false
                failed = true
                true
            }
            // The surface is attached before the source is set and prepareAsync is called; a
            // synchronous failure here marks the load failed and frees the player at once.
            runCatching {
                mp.setSurface(activeSurface)
                mp.setDataSource(context, Uri.parse(videoUrl))
                mp.prepareAsync()
            }.onFailure {
                loading = false
                failed = true
                runCatching { mp.release() }
                player = null
            }
            // Releases the player this run created; the identity check clears the shared reference
            // only if it still points at this instance.
            onDispose {
                playing = false
                ready = false
                runCatching { mp.release() }
                if (player === mp) player = null
            }
        }
    }

    // Pushes a changed playbackSpeed into the player only while it is ready, marked playing and
    // reports isPlaying; a paused player gets the speed on its next start instead.
    LaunchedEffect(playbackSpeed, ready, player, playing) {
        val mp = player ?: return@LaunchedEffect
        if (!ready || !playing) return@LaunchedEffect
        if (runCatching { mp.isPlaying }.getOrNull() == true) {
            applyVideoNoteSpeed(mp, playbackSpeed)
        }
    }

    // Polls the position every 50 ms while playing; the loop ends on pause, error or drag, and
    // restarts when any key changes.
    LaunchedEffect(playing, ready, player, userSeeking) {
        val mp = player ?: return@LaunchedEffect
        while (playing && ready && !userSeeking) {
            // A failed read keeps the previous position, and a negative one becomes 0.
            positionMs = runCatching { mp.currentPosition }.getOrDefault(positionMs).coerceAtLeast(0)
            // Retries the duration when preparation reported none.
            if (durationMs <= 0) {
                durationMs = runCatching { mp.duration }.getOrDefault(0).coerceAtLeast(0)
            }
            delay(50L)
        }
    }

    // Both the back action and a tap on the dim backdrop call onDismiss; the dialog fills the
    // screen instead of using the platform default width.
    Dialog(
        onDismissRequest = { onDismiss() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false
        )
    ) {
        val dimInteraction = remember { MutableInteractionSource() }
        // A tap on the backdrop dismisses without a ripple.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .clickable(
                    interactionSource = dimInteraction,
                    indication = null,
                    onClick = onDismiss
                ),
            contentAlignment = Alignment.TopStart
        ) {
            val videoInteraction = remember { MutableInteractionSource() }
            // The empty click handler consumes taps on the player and its controls, so they do not
            // reach the backdrop and close the dialog.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 20.dp)
                    .clickable(
                        interactionSource = videoInteraction,
                        indication = null,
                        onClick = { }
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A tap toggles pause and play; it is enabled only once the player is prepared and
                // has not failed.
                Box(
                    modifier = Modifier
                        .size(circleSize)
                        .clip(CircleShape)
                        .background(Color(0xFF111111))
                        .border(2.dp, Color.White.copy(alpha = 0.2f), CircleShape)
                        .clickable(
                            enabled = ready && !failed,
                            onClick = {
                                val mp = player ?: return@clickable
                                if (playing) {
                                    runCatching { mp.pause() }
                                    playing = false
                                } else {
                                    runCatching {
                                        // Restarts from 0 when within 120 ms of the end: with a
                                        // 10000 ms duration, any position from 9880 on seeks back
                                        // first, and for a duration under 120 ms the threshold is
                                        // 0, so every tap restarts.
                                        if (positionMs >= (durationMs - 120).coerceAtLeast(0) && durationMs > 0) {
                                            mp.seekTo(0)
                                            positionMs = 0
                                        }
                                        // Speed is reapplied on each resume because the speed
                                        // effect skips a paused player.
                                        applyVideoNoteSpeed(mp, speedLatest.value)
                                        mp.start()
                                    }
                                    playing = true
                                }
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The TextureView is created once, and its surface listener feeds the surface
                    // state that drives the player effect.
                    AndroidView(
                        factory = { context ->
                            TextureView(context).apply {
                                layoutParams = FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                // Stored so the player's size callbacks can crop this view.
                                textureView = this
                                val view = this
                                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                                    override fun onSurfaceTextureAvailable(
                                        texture: SurfaceTexture,
                                        width: Int,
                                        height: Int
                                    ) {
                                        // Setting surface makes the DisposableEffect create and
                                        // prepare a player for it.
                                        surface = Surface(texture)
                                        // Crops at once if a size is already known, for example
                                        // when the surface is recreated.
                                        videoSize?.let { (w, h) -> applyCenterCrop(view, w, h) }
                                    }

                                    override fun onSurfaceTextureSizeChanged(
                                        texture: SurfaceTexture,
                                        width: Int,
                                        height: Int
                                    ) {
                                        // The view size changed, so the scale ratios must be
                                        // recomputed.
                                        videoSize?.let { (w, h) -> applyCenterCrop(view, w, h) }
                                    }

                                    // Nulling surface disposes the player effect, which releases
                                    // the player; returning true lets the TextureView release the
                                    // SurfaceTexture itself.
                                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                                        surface?.release()
                                        surface = null
                                        return true
                                    }

                                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        update = { view ->
                            textureView = view
                            videoSize?.let { (width, height) -> applyCenterCrop(view, width, height) }
                        }
                    )
                    // Order of precedence: the spinner while loading, then the failure text, then
                    // the play icon when paused, otherwise a faint pause icon.
                    when {
                        loading -> CircularProgressIndicator(
                            modifier = Modifier.size(40.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                        failed -> androidx.compose.material3.Text(
                            text = "Не удалось воспроизвести",
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        !playing -> Icon(
                            Icons.Default.PlayArrow,
                            contentDescription = "Воспроизвести",
                            modifier = Modifier
                                .size(72.dp)
                                .background(Color.Black.copy(alpha = 0.4f), CircleShape)
                                .padding(12.dp),
                            tint = Color.White
                        )
                        else -> Icon(
                            Icons.Default.Pause,
                            contentDescription = "Пауза",
                            modifier = Modifier.size(40.dp),
                            tint = Color.White.copy(alpha = 0.35f)
                        )
                    }
                }
                Spacer(Modifier.height(28.dp))
                // A zero duration still gives a 0..1 range, so the slider has a non-empty range
                // before preparation.
                val trackMax = (if (durationMs > 0) durationMs else 1).toFloat()
                // While dragging, the slider follows the finger; otherwise it follows the polled
                // position, clamped to the track.
                val sliderValue = if (userSeeking) seekValue else positionMs.toFloat().coerceIn(0f, trackMax)
                Row(
                    modifier = Modifier
                        .widthIn(max = 420.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // onValueChange only records the drag; the player seeks once, when the
                        // drag ends, and positionMs is set to the target right away so the slider
                        // does not snap back before the next poll.
                        Slider(
                            value = sliderValue,
                            onValueChange = { value ->
                                userSeeking = true
                                seekValue = value
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = ready && !failed,
                            valueRange = 0f..trackMax,
                            onValueChangeFinished = {
                                val target = seekValue.toInt().coerceAtLeast(0)
                                positionMs = target
                                runCatching { player?.seekTo(target) }
                                userSeeking = false
                            }
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // During a seek, the time label follows the drag value.
                            Text(
                                text = formatPlaybackMs(if (userSeeking) seekValue.toInt() else positionMs),
                                color = Color.White.copy(alpha = 0.9f),
                                style = MaterialTheme.typography.labelMedium,
                                fontFamily = FontFamily.Monospace
                            )
                            // Uses the player's duration once it is known, otherwise the caller's
                            // label.
                            Text(
                                text = if (durationMs > 0) formatPlaybackMs(durationMs) else stripVideoNoteEmoji(durationText),
                                color = Color.White.copy(alpha = 0.7f),
                                style = MaterialTheme.typography.labelMedium,
                                fontFamily = FontFamily.Monospace
                            )
                        }
                    }
                    // Only requests the next speed; the label and the player follow once the
                    // caller passes the new playbackSpeed back in.
                    TextButton(
                        onClick = { onPlaybackSpeedChange(nextVideoNoteSpeed(playbackSpeed)) },
                        modifier = Modifier.padding(start = 4.dp),
                        enabled = ready && !failed
                    ) {
                        Text(formatVideoNoteSpeed(playbackSpeed))
                    }
                }
            }
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(8.dp)
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = Color.White
                )
            }
        }
    }
}

/** Центрированное масштабирование кадра на TextureView (без растягивания). */
internal fun applyCenterCrop(textureView: TextureView, videoWidth: Int, videoHeight: Int) {
    val viewWidth = textureView.width
    val viewHeight = textureView.height
    // Skipped until the view is laid out and the video size is known, because a zero size would
    // divide by zero below.
    if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return

    val viewRatio = viewWidth.toFloat() / viewHeight.toFloat()
    val videoRatio = videoWidth.toFloat() / videoHeight.toFloat()

    val scaleX: Float
    val scaleY: Float
    // TextureView stretches the frame to the view's bounds, so the wider axis is scaled by the
    // ratio of ratios to restore the video's aspect and push the excess outside. Example: a 400 x
    // 400 view and a 640 x 480 video give ratios 1 and 1.333, so scaleX is 1.333 and both side
    // edges fall outside the view.
    if (videoRatio > viewRatio) {
        scaleX = videoRatio / viewRatio
        scaleY = 1f
    } else {
        scaleX = 1f
        scaleY = viewRatio / videoRatio
    }

    val matrix = Matrix()
    // Scaling about the view centre crops both sides equally.
    matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f)
    textureView.setTransform(matrix)
}

/**
 * Trims, removes one leading emoji marker and trims again; an empty or emoji-only label becomes
 * 0:00.
 */
private fun stripVideoNoteEmoji(value: String): String =
    value.trim().removePrefix("🎬").trim().ifBlank { "0:00" }

internal fun setVideoNoteDataSource(retriever: MediaMetadataRetriever, videoUrl: String) {
    when {
        videoUrl.startsWith("file:", ignoreCase = true) -> {
            val path = Uri.parse(videoUrl).path
                ?: videoUrl.removePrefix("file://").removePrefix("file:")
            retriever.setDataSource(path)
        }
        videoUrl.startsWith("/") && !videoUrl.startsWith("//") -> {
            retriever.setDataSource(videoUrl)
        }
        else -> retriever.setDataSource(videoUrl, HashMap())
    }
}

/**
 * Truncates to whole seconds: 75900 ms gives 75 s, shown as 1:15, and negative input shows 0:00.
 * Minutes are not folded into hours, so 3725000 ms shows 62:05.
 */
private fun formatPlaybackMs(ms: Int): String {
    val totalSec = ms.coerceAtLeast(0) / 1000
    val m = totalSec / 60
    val s = totalSec % 60
    return "%d:%02d".format(m, s)
}
