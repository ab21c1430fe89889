package com.zalririo.app.ui

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.ChatMessageDto
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Starts recording a voice message into the cache; false where the recorder can't start. */
internal fun startVoiceRecording(
    context: Context,
    voiceRecorder: MutableState<MediaRecorder?>,
    sending: MutableState<Boolean>,
    voiceHaptics: HapticFeedback,
    viewModel: MainViewModel,
    liveChat: ChatListItemDto,
    voiceFile: MutableState<File?>,
    voiceRecordingStartedAt: MutableLongState,
    voiceRecordingSeconds: MutableState<Int>,
    voiceAmplitudes: MutableState<List<Float>>,
    voiceCancelDragPx: MutableFloatState,
    voiceLockDragPx: MutableFloatState,
    voiceRecordingLocked: MutableState<Boolean>,
): Boolean {
    if (sending.value || voiceRecorder.value != null) return false
    val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
    @Suppress("DEPRECATION")
    val recorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
    try {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioEncodingBitRate(64_000)
        recorder.setAudioSamplingRate(44_100)
        recorder.setOutputFile(file.absolutePath)
        recorder.prepare()
        recorder.start()
    } catch (e: Exception) {
        recorder.release()
        file.delete()
        Toast.makeText(context, "Не удалось начать запись", Toast.LENGTH_SHORT).show()
        return false
    }
    voiceFile.value = file
    voiceRecordingStartedAt.longValue = System.currentTimeMillis()
    voiceRecordingSeconds.value = 0
    voiceAmplitudes.value = emptyList()
    voiceCancelDragPx.floatValue = 0f
    voiceLockDragPx.floatValue = 0f
    voiceRecordingLocked.value = false
    voiceRecorder.value = recorder
    voiceHaptics.performHapticFeedback(HapticFeedbackType.LongPress)
    viewModel.reportChatActivity(liveChat.id, "recording_voice")
    return true
}

/** Ends the recording; with [send] the file goes to the chat, else it is thrown away. */
internal fun stopVoiceRecording(
    viewModel: MainViewModel,
    liveChat: ChatListItemDto,
    voiceRecorder: MutableState<MediaRecorder?>,
    voiceFile: MutableState<File?>,
    voiceRecordingStartedAt: MutableLongState,
    voiceAmplitudes: MutableState<List<Float>>,
    voiceCancelDragPx: MutableFloatState,
    voiceLockDragPx: MutableFloatState,
    voiceRecordingLocked: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    replyTo: MutableState<ChatMessageDto?>,
    send: Boolean,
) {
    val recorder = voiceRecorder.value ?: return
    val file = voiceFile.value
    val seconds = ((System.currentTimeMillis() - voiceRecordingStartedAt.longValue) / 1000).toInt()
    val stopped = runCatching { recorder.stop() }.isSuccess
    recorder.release()
    voiceRecorder.value = null
    voiceFile.value = null
    voiceRecordingLocked.value = false
    voiceAmplitudes.value = emptyList()
    voiceCancelDragPx.floatValue = 0f
    voiceLockDragPx.floatValue = 0f
    viewModel.reportChatActivity(liveChat.id, "none")
    if (file == null) return
    if (!send || !stopped) {
        if (send) Toast.makeText(context, "Слишком короткая запись", Toast.LENGTH_SHORT).show()
        file.delete()
        return
    }
    sending.value = true
    viewModel.sendChatVoice(liveChat.id, file, seconds.coerceAtLeast(1), replyTo.value?.id)
    replyTo.value = null
    scope.launch { delayThenStopSendingShort(sending) }
}

/** The mic: hold to record, slide left to cancel, slide up to lock, let go to send. */
@Composable
internal fun VoiceHoldMicButton(
    recordingActive: Boolean,
    micEnabled: Boolean,
    hasRecordPermission: () -> Boolean,
    onRequestPermission: () -> Unit,
    onStart: () -> Boolean,
    onTap: () -> Unit,
    onRelease: () -> Unit,
    onLock: () -> Unit,
    onDrag: (Float, Float) -> Unit,
    onReset: () -> Unit,
) {
    val threshold = with(LocalDensity.current) { 80.dp.toPx() }
    // Read when each press begins; a key on it would restart the gesture that started the recording.
    val recording by rememberUpdatedState(recordingActive)
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(if (recordingActive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primaryContainer, CircleShape)
            .pointerInput(micEnabled) {
                if (!micEnabled) return@pointerInput
                awaitEachGesture {
                    voiceHoldGesture(
                        hasPermission = hasRecordPermission,
                        onNeedPermission = onRequestPermission,
                        recording = recording,
                        onStart = onStart,
                        onSlide = onDrag,
                        cancelThreshold = threshold,
                        lockThreshold = threshold,
                        onLock = onLock,
                        onSlideReset = onReset,
                        onCancel = onRelease,
                        onSend = onTap,
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Default.Mic, contentDescription = "Голосовое сообщение")
    }
}

/** The running recording: its time and level, and how to cancel or lock it. */
@Composable
internal fun ChatThreadVoiceOverlay(
    voiceCancelDragPx: MutableFloatState,
    voiceLockDragPx: MutableFloatState,
    voiceRecordingLocked: MutableState<Boolean>,
    viewModel: MainViewModel,
    liveChat: ChatListItemDto,
    context: Context,
    scope: CoroutineScope,
    voiceAmplitudes: MutableState<List<Float>>,
    voiceRecordingSeconds: MutableState<Int>,
    voiceRecorder: MutableState<MediaRecorder?>,
    voiceFile: MutableState<File?>,
    voiceRecordingStartedAt: MutableLongState,
    sending: MutableState<Boolean>,
    replyTo: MutableState<ChatMessageDto?>,
) {
    val seconds = voiceRecordingSeconds.value
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(Modifier.size(10.dp).background(MaterialTheme.colorScheme.error, CircleShape))
        Text("%d:%02d".format(seconds / 60, seconds % 60))
        Row(Modifier.weight(1f).height(24.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            voiceAmplitudes.value.forEach { level ->
                Box(Modifier.width(3.dp).height((4 + 20 * level).dp).background(MaterialTheme.colorScheme.primary))
            }
        }
        if (voiceRecordingLocked.value) {
            TextButton(onClick = {
                stopVoiceRecording(
                    viewModel, liveChat, voiceRecorder, voiceFile, voiceRecordingStartedAt, voiceAmplitudes,
                    voiceCancelDragPx, voiceLockDragPx, voiceRecordingLocked, context, scope, sending, replyTo, send = false,
                )
            }) { Text("Отмена") }
        } else {
            Text(
                if (voiceCancelDragPx.floatValue < 0f) "← отмена" else "← отмена  ↑ закрепить",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** Opens the video note recorder, asking for the camera and microphone first where needed. */
internal fun openVideoNoteRecorder(
    context: Context,
    videoNotePermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    showVideoNoteRecorder: MutableState<Boolean>,
) {
    val needed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    if (needed.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
        showVideoNoteRecorder.value = true
    } else {
        videoNotePermissions.launch(needed)
    }
}

/** Asks a date and a time, then schedules the draft's text for them. */
internal fun scheduleDraft(
    context: Context,
    sending: MutableState<Boolean>,
    editingMessage: MutableState<ChatMessageDto?>,
    pendingPhotoUris: MutableState<List<Uri>>,
    draft: MutableState<TextFieldValue>,
    viewModel: MainViewModel,
    liveChat: ChatListItemDto,
    replyTo: MutableState<ChatMessageDto?>,
    focusRequester: FocusRequester,
    emojiPickerOpen: MutableState<Boolean>,
) {
    val text = draft.value.text.trim()
    if (editingMessage.value != null || pendingPhotoUris.value.isNotEmpty() || text.isEmpty()) {
        Toast.makeText(context, "Отложить можно только текстовое сообщение", Toast.LENGTH_SHORT).show()
        return
    }
    val now = LocalDateTime.now()
    DatePickerDialog(context, { _, year, month, day ->
        TimePickerDialog(context, { _, hour, minute ->
            val at = LocalDateTime.of(year, month + 1, day, hour, minute).atZone(ZoneId.systemDefault())
            if (!at.toInstant().isAfter(java.time.Instant.now())) {
                Toast.makeText(context, "Выберите время в будущем", Toast.LENGTH_SHORT).show()
                return@TimePickerDialog
            }
            viewModel.scheduleChatMessage(liveChat.id, text, at.toInstant().toString(), replyTo.value?.id)
            draft.value = TextFieldValue("")
            replyTo.value = null
            emojiPickerOpen.value = false
            sending.value = false
            runCatching { focusRequester.requestFocus() }
        }, now.hour, (now.minute + 1).coerceAtMost(59), true).show()
    }, now.year, now.monthValue - 1, now.dayOfMonth).show()
}

/** The attach menu: photos, a poll, a sticker. */
@Composable
internal fun ColumnScope.ChatThreadAttachMenu(
    pendingPhotoUris: MutableState<List<Uri>>,
    context: Context,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    keyboardController: SoftwareKeyboardController?,
    draft: MutableState<TextFieldValue>,
    viewModel: MainViewModel,
    liveChat: ChatListItemDto,
    attachMenuOpen: MutableState<Boolean>,
    showCreatePoll: MutableState<Boolean>,
    emojiPickerOpen: MutableState<Boolean>,
    stickerPickerOpen: MutableState<Boolean>,
    editingMessage: MutableState<ChatMessageDto?>,
    sending: MutableState<Boolean>,
    replyTo: MutableState<ChatMessageDto?>,
    focusRequester: FocusRequester,
) {
    DropdownMenuItem(text = { Text("Фото") }, onClick = {
        attachMenuOpen.value = false
        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    })
    if (liveChat.type != "saved") {
        DropdownMenuItem(text = { Text("Опрос") }, enabled = editingMessage.value == null, onClick = {
            attachMenuOpen.value = false
            showCreatePoll.value = true
        })
    }
    DropdownMenuItem(text = { Text("Стикер") }, enabled = editingMessage.value == null, onClick = {
        attachMenuOpen.value = false
        keyboardController?.hide()
        emojiPickerOpen.value = false
        stickerPickerOpen.value = true
    })
}

/** The chosen photos, each with a button that takes it out. */
@Composable
internal fun ChatThreadPendingPhotos(pendingPhotoUris: MutableState<List<Uri>>) {
    LazyRow(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(pendingPhotoUris.value.size) { index ->
            val uri = pendingPhotoUris.value[index]
            Box(Modifier.size(72.dp)) {
                AsyncImage(model = uri, contentDescription = "Выбранное фото", modifier = Modifier.size(72.dp))
                IconButton(
                    onClick = RemovePhotoUriAction(pendingPhotoUris, uri),
                    modifier = Modifier.align(Alignment.TopEnd).size(24.dp)
                        .background(MaterialTheme.colorScheme.surface, CircleShape),
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Убрать фото", modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}

private val PanelEmojis = listOf(
    "😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😴", "😢", "😭", "😡", "😱", "🥳", "🤗",
    "👍", "👎", "👏", "🙏", "💪", "👋", "🤝", "✌️", "❤️", "💔", "🔥", "⭐", "🎉", "☕", "🍕", "🚗",
)

/** Emoji that go in at the cursor, and a backspace that repeats while held. */
@Composable
internal fun EmojiPanel(draft: MutableState<TextFieldValue>) {
    val backspaceHeld = remember { mutableStateOf(false) }
    val insert = remember(draft) {
        { emoji: String ->
            val value = draft.value
            val start = value.selection.min
            val text = value.text.replaceRange(start, value.selection.max, emoji)
            draft.value = TextFieldValue(text, TextRange(start + emoji.length))
        }
    }
    LaunchedEffect(backspaceHeld.value) {
        if (!backspaceHeld.value) return@LaunchedEffect
        var pause = 400L
        while (backspaceHeld.value) {
            val value = draft.value
            val end = value.selection.min
            if (end > 0) {
                val start = end - Character.charCount(value.text.codePointBefore(end))
                draft.value = TextFieldValue(value.text.removeRange(start, end), TextRange(start))
            }
            delay(pause)
            pause = 60L
        }
    }
    androidx.compose.foundation.layout.Column(Modifier.fillMaxWidth().height(260.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Box(Modifier.padding(8.dp).size(40.dp).pointerInput(Unit) { detectBackspaceHold(backspaceHeld) }, contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Стереть")
            }
        }
        LazyVerticalGrid(columns = GridCells.Fixed(8), modifier = Modifier.fillMaxWidth()) {
            items(PanelEmojis.size) { index ->
                TextButton(onClick = EmojiPickerClick(insert, PanelEmojis[index])) { Text(PanelEmojis[index], fontSize = 22.sp) }
            }
        }
    }
}

private val Stickers = listOf("🐱", "🐶", "🦊", "🐼", "🐸", "🦄", "🐙", "🐧", "🌈", "🌻", "🍉", "🎈", "🚀", "🏆", "💎", "👻")

/** A grid of stickers; a tap sends one. */
@Composable
internal fun ChatStickerPicker(onPick: (String) -> Unit, modifier: Modifier = Modifier) {
    LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = modifier) {
        items(Stickers.size) { index ->
            Box(
                Modifier.padding(6.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                TextButton(onClick = ChatStickerPickerEmojiClick(onPick, Stickers[index])) { Text(Stickers[index], fontSize = 36.sp) }
            }
        }
    }
}
