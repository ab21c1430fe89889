/*
 * Builds the composer area at the bottom of a chat thread. From top to bottom it shows a
 * scheduled-messages banner, animated strips for upload progress, pending photos, and the reply
 * and edit previews, then the input row, then the voice-recording overlay, the emoji panel and the
 * sticker picker. Every piece of state arrives as a Compose state holder in the constructor and is
 * handed on to helper composables and functions, which read and write the same objects, so a
 * change made in one place shows in the others on the next recomposition. The only state created
 * here is the attach-menu flag. The trailing slot of the input row picks one of three controls
 * from the recording, draft, photo and editing state.
 */
package com.zalririo.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.data.ScheduledMessageDto
import java.io.File
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no logic of its own beyond layout and wiring. Each constructor value is a shared handle,
 * and the same instances are passed unchanged to the sending, scheduling and voice helpers, so
 * replacing one of them here would split the state those helpers see.
 */
internal class ChatThreadScreenContent(
    private val scheduledMessages: State<List<ScheduledMessageDto>>,
    private val showScheduledMessages: MutableState<Boolean>,
    private val mediaUploadProgress: State<Float?>,
    private val pendingPhotoUris: MutableState<List<Uri>>,
    private val replyTo: MutableState<ChatMessageDto?>,
    private val editingMessage: MutableState<ChatMessageDto?>,
    private val draft: MutableState<TextFieldValue>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusRequester: FocusRequester,
    private val viewModel: MainViewModel,
    private val liveChat: ChatListItemDto,
    private val context: Context,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val showCreatePoll: MutableState<Boolean>,
    private val emojiPickerOpen: MutableState<Boolean>,
    private val stickerPickerOpen: MutableState<Boolean>,
    private val voiceRecorder: MutableState<MediaRecorder?>,
    private val voiceRecordingLocked: MutableState<Boolean>,
    private val voiceFile: MutableState<File?>,
    private val voiceRecordingStartedAt: MutableLongState,
    private val voiceAmplitudes: MutableState<List<Float>>,
    private val voiceCancelDragPx: MutableFloatState,
    private val voiceLockDragPx: MutableFloatState,
    private val videoNotePermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val recordAudioPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val voiceHaptics: HapticFeedback,
    private val showVideoNoteRecorder: MutableState<Boolean>,
    private val voiceRecordingSeconds: MutableState<Int>,
) {
        // Emits the whole composer when an instance is called like a function, so it must be
        // called from composable code; each read of a state's value in here makes the UI recompose
        // when that state changes.
        @Composable
        operator fun invoke() {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The banner exists only while at least one scheduled message is present; an empty
                // list removes both the button and its divider.
                if (scheduledMessages.value.isNotEmpty()) {
                    // Tapping the banner only sets showScheduledMessages to true, and nothing here
                    // sets it back to false.
                    TextButton(
                        onClick = { showScheduledMessages.value = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                    ) {
                        ScheduledLabel(scheduledMessages)
                    }
                    HorizontalDivider()
                }
                // A null progress hides the strip and any non-null fraction shows it, so 0f still
                // counts as an upload in progress.
                AnimatedVisibility(visible = mediaUploadProgress.value != null) {
                    MediaUploadProgress(mediaUploadProgress)
                }
                // The pending-photos strip, reply preview and edit preview each appear on their
                // own condition, so a reply and an edit preview can be shown at the same time.
                AnimatedVisibility(visible = pendingPhotoUris.value.isNotEmpty()) {
                    ChatThreadPendingPhotos(pendingPhotoUris)
                }
                AnimatedVisibility(visible = replyTo.value != null) {
                    ChatThreadReplyPreview(replyTo)
                }
                AnimatedVisibility(visible = editingMessage.value != null) {
                    // The edit preview also receives the draft, so it can touch the text being
                    // edited.
                    ChatThreadEditPreview(editingMessage, draft)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Bottom,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                ) {
                    // This is the only state made here, kept with remember so the menu's open flag
                    // survives recomposition but resets when the row leaves composition.
                    var attachMenuOpen = remember { mutableStateOf(false) }
                    Box(contentAlignment = Alignment.TopStart) {
                        // The attach button is disabled while sending is true, but the menu's own
                        // dismiss callback still works.
                        IconButton(
                            onClick = { attachMenuOpen.value = true },
                            modifier = Modifier.size(44.dp),
                            enabled = !sending.value,
                            content = { ChatThreadAttachIcon() },
                        )
                        DropdownMenu(
                            expanded = attachMenuOpen.value,
                            onDismissRequest = { attachMenuOpen.value = false },
                        ) {
                            // The attach menu gets the draft, the reply and edit targets, the
                            // picker flags and attachMenuOpen itself, so an item can close the
                            // menu and change the composer state in one step.
                            ChatThreadAttachMenu(
                                pendingPhotoUris = pendingPhotoUris,
                                context = context,
                                photoPicker = photoPicker,
                                keyboardController = keyboardController,
                                draft = draft,
                                viewModel = viewModel,
                                liveChat = liveChat,
                                attachMenuOpen = attachMenuOpen,
                                showCreatePoll = showCreatePoll,
                                emojiPickerOpen = emojiPickerOpen,
                                stickerPickerOpen = stickerPickerOpen,
                                editingMessage = editingMessage,
                                sending = sending,
                                replyTo = replyTo,
                                focusRequester = focusRequester,
                            )
                        }
                    }
                    // Toggles between the emoji panel and the soft keyboard so only one is up.
                    // Opening hides the keyboard before setting the flag, and closing clears the
                    // flag and then asks for the keyboard back. The button has no enabled gate, so
                    // it still works while sending.
                    IconButton(
                        onClick = {
                            if (emojiPickerOpen.value) {
                                emojiPickerOpen.value = false
                                keyboardController?.show()
                            } else {
                                keyboardController?.hide()
                                emojiPickerOpen.value = true
                            }
                        },
                        modifier = Modifier.size(44.dp),
                        content = { ChatThreadEmojiIcon(emojiPickerOpen) },
                    )
                    // Every edit writes the new value straight into the shared draft, so the send
                    // helpers and the emoji panel read the same text and selection.
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = {
                            draft.value = it
                            if (emojiPickerOpen.value) {
                                // Typing while the emoji panel is open closes it, so the keyboard
                                // and the panel are not shown together.
                                emojiPickerOpen.value = false
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp)
                            .focusRequester(focusRequester),
                        textStyle = MaterialTheme.typography.bodyLarge,
                        placeholder = { ChatThreadPlaceholder(pendingPhotoUris) },
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Sentences,
                            keyboardType = KeyboardType.Text,
                            imeAction = ImeAction.Default,
                        ),
                        maxLines = 6,
                        minLines = 1,
                        shape = RoundedCornerShape(22.dp),
                    )
                    // First branch of the trailing slot: a recording that is running and locked.
                    // It shows a single button that finishes the recording with send = true,
                    // because a locked recording no longer depends on the held mic.
                    if (voiceRecorder.value != null && voiceRecordingLocked.value) {
                        IconButton(
                            onClick = {
                                stopVoiceRecording(
                                    viewModel = viewModel,
                                    liveChat = liveChat,
                                    voiceRecorder = voiceRecorder,
                                    voiceFile = voiceFile,
                                    voiceRecordingStartedAt = voiceRecordingStartedAt,
                                    voiceAmplitudes = voiceAmplitudes,
                                    voiceCancelDragPx = voiceCancelDragPx,
                                    voiceLockDragPx = voiceLockDragPx,
                                    voiceRecordingLocked = voiceRecordingLocked,
                                    context = context,
                                    scope = scope,
                                    sending = sending,
                                    replyTo = replyTo,
                                    send = true,
                                )
                            },
                            modifier = Modifier.size(48.dp),
                            enabled = !sending.value,
                            content = { ChatThreadLockedSendIcon() },
                        )
                    } else if (voiceRecorder.value == null && (draft.value.text.isBlank().not() || pendingPhotoUris.value.isNotEmpty() || editingMessage.value != null)) {
                        // A Box with combinedClickable is used because IconButton has no
                        // long-press callback. A tap calls sendDraft and a long press calls
                        // scheduleDraft, and both are blocked while sending.
                        Box(
                            modifier = Modifier
                                .size(44.dp)
                                .combinedClickable(
                                    enabled = !sending.value,
                                    onLongClick = {
                                        scheduleDraft(
                                            context,
                                            sending,
                                            editingMessage,
                                            pendingPhotoUris,
                                            draft,
                                            viewModel,
                                            liveChat,
                                            replyTo,
                                            focusRequester,
                                            emojiPickerOpen,
                                        )
                                    },
                                    onClick = {
                                        sendDraft(
                                            viewModel,
                                            liveChat,
                                            scope,
                                            context,
                                            sending,
                                            draft,
                                            pendingPhotoUris,
                                            editingMessage,
                                            emojiPickerOpen,
                                            focusRequester,
                                            replyTo,
                                        )
                                    },
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Editing swaps the icon to a check mark and changes the content
                            // description. The tint drops to 38% alpha of onSurface while sending,
                            // to match the disabled look of the other buttons.
                            Icon(
                                imageVector = if (editingMessage.value != null) Icons.Default.Done else Icons.AutoMirrored.Filled.Send,
                                contentDescription = if (editingMessage.value != null) "Сохранить" else "Отправить (удержание — отложить)",
                                modifier = Modifier.size(24.dp),
                                tint = if (sending.value) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f) else LocalContentColor.current,
                            )
                        }
                    } else {
                        // Third branch: either nothing to send, or a recording that is running but
                        // not yet locked. In the running case the mic stays so the hold gesture
                        // can keep going.
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The video-note button shows only while no recording exists, so it
                            // disappears as soon as a voice recording starts.
                            if (voiceRecorder.value == null) {
                                IconButton(
                                    onClick = {
                                        openVideoNoteRecorder(
                                            context,
                                            videoNotePermissions,
                                            showVideoNoteRecorder,
                                        )
                                    },
                                    modifier = Modifier.size(44.dp),
                                    enabled = !sending.value,
                                    content = { ChatThreadVideoNoteIcon() },
                                )
                            }
                            VoiceHoldMicButton(
                                recordingActive = voiceRecorder.value != null,
                                micEnabled = !sending.value,
                                hasRecordPermission = {
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                },
                                onRequestPermission = {
                                    recordAudioPermission.launch(Manifest.permission.RECORD_AUDIO)
                                },
                                onStart = {
                                    startVoiceRecording(
                                        context = context,
                                        voiceRecorder = voiceRecorder,
                                        sending = sending,
                                        voiceHaptics = voiceHaptics,
                                        viewModel = viewModel,
                                        liveChat = liveChat,
                                        voiceFile = voiceFile,
                                        voiceRecordingStartedAt = voiceRecordingStartedAt,
                                        voiceRecordingSeconds = voiceRecordingSeconds,
                                        voiceAmplitudes = voiceAmplitudes,
                                        voiceCancelDragPx = voiceCancelDragPx,
                                        voiceLockDragPx = voiceLockDragPx,
                                        voiceRecordingLocked = voiceRecordingLocked,
                                    )
                                },
                                onTap = {
                                    stopVoiceRecording(
                                        viewModel = viewModel,
                                        liveChat = liveChat,
                                        voiceRecorder = voiceRecorder,
                                        voiceFile = voiceFile,
                                        voiceRecordingStartedAt = voiceRecordingStartedAt,
                                        voiceAmplitudes = voiceAmplitudes,
                                        voiceCancelDragPx = voiceCancelDragPx,
                                        voiceLockDragPx = voiceLockDragPx,
                                        voiceRecordingLocked = voiceRecordingLocked,
                                        context = context,
                                        scope = scope,
                                        sending = sending,
                                        replyTo = replyTo,
                                        send = true,
                                    )
                                },
                                onRelease = {
                                    stopVoiceRecording(
                                        viewModel = viewModel,
                                        liveChat = liveChat,
                                        voiceRecorder = voiceRecorder,
                                        voiceFile = voiceFile,
                                        voiceRecordingStartedAt = voiceRecordingStartedAt,
                                        voiceAmplitudes = voiceAmplitudes,
                                        voiceCancelDragPx = voiceCancelDragPx,
                                        voiceLockDragPx = voiceLockDragPx,
                                        voiceRecordingLocked = voiceRecordingLocked,
                                        context = context,
                                        scope = scope,
                                        sending = sending,
                                        replyTo = replyTo,
                                        send = false,
                                    )
                                },
                                onLock = {
                                    if (!voiceRecordingLocked.value) {
                                        voiceRecordingLocked.value = true
                                        // Both drag offsets are cleared on lock, so the overlay
                                        // stops showing any slide left from the gesture that
                                        // locked it.
                                        voiceCancelDragPx.floatValue = 0f
                                        voiceLockDragPx.floatValue = 0f
                                        voiceHaptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    }
                                },
                                onDrag = { cancelPx, lockPx ->
                                    voiceCancelDragPx.floatValue = minOf(cancelPx, 0f)
                                    voiceLockDragPx.floatValue = minOf(lockPx, 0f)
                                },
                                onReset = {
                                    voiceCancelDragPx.floatValue = 0f
                                    voiceLockDragPx.floatValue = 0f
                                },
                            )
                        }
                    }
                }
                // The overlay follows only the recorder being non-null, so it shows for both held
                // and locked recordings. It gets the stop-related holders plus the amplitudes and
                // seconds it displays.
                AnimatedVisibility(visible = voiceRecorder.value != null) {
                    ChatThreadVoiceOverlay(
                        voiceCancelDragPx = voiceCancelDragPx,
                        voiceLockDragPx = voiceLockDragPx,
                        voiceRecordingLocked = voiceRecordingLocked,
                        viewModel = viewModel,
                        liveChat = liveChat,
                        context = context,
                        scope = scope,
                        voiceAmplitudes = voiceAmplitudes,
                        voiceRecordingSeconds = voiceRecordingSeconds,
                        voiceRecorder = voiceRecorder,
                        voiceFile = voiceFile,
                        voiceRecordingStartedAt = voiceRecordingStartedAt,
                        sending = sending,
                        replyTo = replyTo,
                    )
                }
                // The emoji panel and sticker picker use an explicit expand-and-fade animation
                // instead of the default. Their flags are separate, so nothing here stops both
                // from being open at once.
                AnimatedVisibility(
                    visible = emojiPickerOpen.value,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut(),
                ) {
                    // The panel gets only the draft, so picked emoji go through the same shared
                    // value that the text field shows.
                    EmojiPanel(draft)
                }
                AnimatedVisibility(
                    visible = stickerPickerOpen.value,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut(),
                ) {
                    // The sticker picker gets viewModel, liveChat, scope, sending and replyTo, so
                    // it can send on its own outside the draft path. It also gets its own open
                    // flag, so it can close itself.
                    ChatStickerPickerContent(
                        viewModel = viewModel,
                        liveChat = liveChat,
                        scope = scope,
                        stickerPickerOpen = stickerPickerOpen,
                        sending = sending,
                        replyTo = replyTo,
                    )
                }
            }
        }
    }
