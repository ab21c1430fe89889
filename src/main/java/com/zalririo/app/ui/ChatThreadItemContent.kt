/*
 * Renders one row of a chat message list: it takes the message at a given index, works out its
 * flags and callbacks, and draws an optional day separator above a MessageBubble. Every callback
 * writes into MutableState holders supplied by the owning screen, such as the draft, reply and
 * edit targets, selection, highlight, active video note and APK download flag. Those holders are
 * the only link between rows: one row starting a video note or a selection changes what every
 * other row reads on its next recomposition. Work that reaches outside the screen, such as
 * playback, pinning, transcription, downloads and retries, goes through MainViewModel.
 */
package com.zalririo.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.util.DateTimeFormats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds the state and dependencies shared by all rows, so that a single instance can be invoked
 * for each index of a lazy list.
 */
class ChatThreadItemContent(
    private val items: List<ChatMessageDto>,
    private val displayMessages: List<ChatMessageDto>,
    private val myId: Int?,
    private val liveChat: ChatListItemDto,
    private val viewModel: MainViewModel,
    private val activeVideoNoteMessageId: MutableState<Int?>,
    private val canWrite: Boolean,
    private val scope: CoroutineScope,
    private val context: Context,
    private val listState: LazyListState,
    private val draft: MutableState<TextFieldValue>,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val selectionMode: MutableState<Boolean>,
    private val highlightedMessageId: MutableState<Int?>,
    private val apkDownloading: MutableState<Boolean>,
    private val editingMessage: MutableState<ChatMessageDto?>,
    private val replyTo: MutableState<ChatMessageDto?>,
    private val focusRequester: FocusRequester,
    private val pendingDeleteMessage: MutableState<ChatMessageDto?>,
    private val forwardingMessage: MutableState<ChatMessageDto?>,
    private val transcribingMessageIds: State<Set<Int>>,
    private val transcriptionStatus: State<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        with(itemScope) {
                val msg = items[index]
                val currentDate = DateTimeFormats.messageLocalDate(msg.created_at)
                // getOrNull returns null past the end, so for the final index nextDate is null and
                // any message with a parsable date gets a separator.
                val nextMsg = displayMessages.getOrNull(index + 1)
                val nextDate = nextMsg?.let { next ->
                    DateTimeFormats.messageLocalDate(next.created_at)
                }
                // A day separator is shown when this message's date differs from the following message's date
                val showSep = currentDate != null && currentDate != nextDate
                // When myId is null no message counts as mine, and canEdit below is false for
                // every message.
                val isMine = myId != null && msg.sender.id == myId
                val isGroup = liveChat.type == "group"
                // mapNotNull drops each photo URL that viewModel.avatarUrl maps to null, so the
                // gallery can be shorter than photoUrls().
                val galleryUrls = msg.photoUrls().mapNotNull { viewModel.avatarUrl(it) }
                val voiceAudioUrl = if (msg.message_type == "voice") {
                    viewModel.avatarUrl(msg.attachment_url)
                } else null
                // Passed to MessageBubble as onStopVoicePlayback. Calling it clears the active
                // video note id, so afterwards no row reports its video note as active.
                val videoNoteGate = remember(activeVideoNoteMessageId) {
                    { activeVideoNoteMessageId.value = null }
                }
                // Uses attachment_url when it is set and otherwise falls back to the first entry
                // of attachment_urls. When both are absent, the value given to avatarUrl is null.
                val videoNoteUrl = if (msg.isVideoNote()) {
                    viewModel.avatarUrl(msg.attachment_url ?: msg.attachment_urls?.firstOrNull())
                } else null
                // Only the row whose id matches the shared active id sees true, so at most one
                // video note is shown as playing at a time.
                val isVideoNotePlaying = activeVideoNoteMessageId.value == msg.id
                // Voice playback is stopped before this message becomes the active video note, so
                // voice audio and a video note do not play together.
                val onVideoNotePlay = remember(viewModel, activeVideoNoteMessageId, msg) {
                    {
                        viewModel.stopVoice()
                        activeVideoNoteMessageId.value = msg.id
                        Unit
                    }
                }
                // Stop and close clear the shared id only when this message is still the active
                // one. A callback from a row whose note was already replaced leaves the newer note
                // playing.
                val onVideoNoteStop = remember(activeVideoNoteMessageId, msg) {
                    { if (activeVideoNoteMessageId.value == msg.id) activeVideoNoteMessageId.value = null }
                }
                val onVideoNoteClose = remember(activeVideoNoteMessageId, msg) {
                    { if (activeVideoNoteMessageId.value == msg.id) activeVideoNoteMessageId.value = null }
                }
                val highlight = highlightedMessageId.value == msg.id
                val selected = msg.id in selectedMessageIds.value
                val selMode = selectionMode.value
                // editable also turns off while selection mode is on. canEdit below separately
                // checks ownership, server id and chat type.
                val editable = canWrite &&
                    !msg.is_deleted &&
                    !selectionMode.value
                val replyEnabled = canWrite && !msg.is_deleted
                val apkDl = apkDownloading.value
                val onDownloadAttachment = remember(viewModel, msg) {
                    { url: String -> viewModel.downloadChatAttachment(msg, url) }
                }
                val onOpenAttachment = remember(viewModel, msg) {
                    { url: String -> viewModel.openChatAttachment(msg, url) }
                }
                // The closure reads apkDownloading when it runs, not when it is remembered. That
                // is why keying it only on scope and context still sees the current flag.
                val onSaveApkFile = remember(scope, context) {
                    { url: String ->
                        scope.launch {
                            // A second tap while a download is in progress returns at once, so
                            // only one downloadApkAndInstall runs at a time from these rows.
                            if (apkDownloading.value) return@launch
                            apkDownloading.value = true
                            val result = downloadApkAndInstall(context, url)
                            // The flag is reset before the result is inspected, so a failed
                            // download still allows a new attempt. When the failure has no
                            // message, the toast text falls back to "APK".
                            apkDownloading.value = false
                            result.onFailure {
                                Toast.makeText(context, it.message ?: "APK", Toast.LENGTH_LONG).show()
                            }
                        }
                        Unit
                    }
                }
                // Editing and replying are exclusive. Starting an edit drops any reply target and
                // puts the text in the draft, and onReplyMessage clears editingMessage.
                val onEditMessage = remember(msg) { EditMessageAction(msg, focusRequester, editingMessage, replyTo, draft) }
                // Looks the reply target up in displayMessages. If the target is not in the loaded
                // list, a short toast is shown and nothing scrolls.
                val onJumpToReply = remember(scope, displayMessages, viewModel, context, listState) {
                    { replyId: Int ->
                        scope.launch {
                            val idx = displayMessages.indexOfFirst { it.id == replyId }
                            if (idx >= 0) {
                                // Scrolling finishes first, and only then is the target
                                // highlighted, so the highlight appears on a row that is already
                                // on screen.
                                listState.animateScrollToItem(idx)
                                highlightedMessageId.value = replyId
                                delay(1400)
                                // The highlight is cleared only if it still belongs to this jump.
                                // Example: jump to 10, then within 1400 ms jump to 12; when the
                                // first coroutine wakes it sees 12 and leaves that highlight
                                // alone.
                                if (highlightedMessageId.value == replyId) {
                                    highlightedMessageId.value = null
                                }
                            } else {
                                Toast.makeText(context, "Сообщение не в загруженной истории", Toast.LENGTH_SHORT).show()
                            }
                        }
                        Unit
                    }
                }
                val onReplyMessage = remember(msg, draft) {
                    {
                        editingMessage.value = null
                        replyTo.value = msg
                        // Only a draft starting with "@" is cleared when a reply starts. Any other
                        // text stays in the draft.
                        if (draft.value.text.startsWith("@")) draft.value = TextFieldValue("")
                        focusRequester.requestFocus()
                        Unit
                    }
                }
                val onDeleteMessage = remember(msg) {
                    { pendingDeleteMessage.value = msg; Unit }
                }
                val onForwardMessage = remember(msg) {
                    { forwardingMessage.value = msg; Unit }
                }
                // Adds or removes this id in the shared selected set, creating a new Set each
                // time.
                val onToggleSelect = remember(selectedMessageIds, selectionMode, msg) {
                    {
                        selectedMessageIds.value = if (msg.id in selectedMessageIds.value) {
                            selectedMessageIds.value - msg.id
                        } else {
                            selectedMessageIds.value + msg.id
                        }
                        // Removing the last selected id ends selection mode. Example: the set is
                        // {5}, toggling 5 gives {}, and selectionMode becomes false.
                        if (selectedMessageIds.value.isEmpty()) selectionMode.value = false
                        Unit
                    }
                }
                // A long-press style start replaces any earlier selection with a set holding only
                // this message.
                val onStartSelection = remember(selectionMode, selectedMessageIds, msg) {
                    { selectionMode.value = true; selectedMessageIds.value = setOf(msg.id); Unit }
                }
                // Only locally created messages (negative id) that failed to send can be retried
                val onRetryFailed = if (msg.id < 0 && msg.status == "failed") {
                    // Errors reported by retryFailedChatMessage are shown as a long toast. Rows
                    // that cannot be retried pass null, so MessageBubble receives no retry action.
                    remember(viewModel, context, msg) {
                        {
                            viewModel.retryFailedChatMessage(msg) { err ->
                                Toast.makeText(context, err, Toast.LENGTH_LONG).show()
                            }
                            Unit
                        }
                    }
                } else null
                // Editing needs the current user's own, undeleted message with a positive id,
                // outside saved and system chats.
                val canEdit = myId != null &&
                    msg.sender.id == myId &&
                    !msg.is_deleted &&
                    msg.id > 0 &&
                    liveChat.type != "saved" &&
                    liveChat.type != "system"
                // Pinning needs write access and a positive id. Like editing, it is unavailable in
                // saved and system chats, but it does not require the message to be one's own.
                val canPin = canWrite &&
                    !msg.is_deleted &&
                    msg.id > 0 &&
                    liveChat.type != "system" &&
                    liveChat.type != "saved"
                // A row counts as pinned only when its id equals the chat's pinned_message id.
                // With no pinned message, every row is unpinned.
                val isPinned = liveChat.pinned_message?.id == msg.id
                val onPinMessage = remember(viewModel, msg) {
                    { viewModel.pinChatMessage(msg); Unit }
                }
                val onUnpinMessage = remember(viewModel, msg) {
                    { viewModel.unpinChatMessage(); Unit }
                }
                // Toggles the chat's pinned flag using the is_pinned value of the liveChat this
                // lambda was remembered with. A new liveChat produces a new lambda.
                val onSavePin = remember(viewModel, liveChat) {
                    { viewModel.setChatPinned(liveChat, !liveChat.is_pinned); Unit }
                }
                val isTranscribing = msg.id in transcribingMessageIds.value
                // transcriptionStatus is a single shared value, so it is shown only on rows whose
                // id is in the transcribing set. Every other row receives null.
                val transcriptionStatusText = if (msg.id in transcribingMessageIds.value) transcriptionStatus.value else null
                val onTranscribeMessage = remember(viewModel, liveChat, msg) {
                    { viewModel.transcribeMessage(liveChat.id, msg) }
                }

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (showSep) {
                        ChatDaySeparator(text = DateTimeFormats.formatChatDaySeparator(msg.created_at))
                    }
                    // The last three actions are remembered per viewModel and msg, so
                    // MessageBubble receives the same action objects across recompositions of an
                    // unchanged message.
                    MessageBubble(
                        msg = msg,
                        isMine = isMine,
                        myId = myId,
                        isGroup = isGroup,
                        highlight = highlight,
                        selected = selected,
                        selectionMode = selMode,
                        editEnabled = editable,
                        replyEnabled = replyEnabled,
                        imageUrls = galleryUrls,
                        apkDownloading = apkDl,
                        voiceAudioUrl = voiceAudioUrl,
                        voicePlayback = viewModel.voicePlayback,
                        voiceChatId = liveChat.id,
                        onStopVoicePlayback = videoNoteGate,
                        videoNoteAudioUrl = videoNoteUrl,
                        videoNoteActive = isVideoNotePlaying,
                        onPlayVideoNote = onVideoNotePlay,
                        onStopVideoNote = onVideoNoteStop,
                        onCloseVideoNote = onVideoNoteClose,
                        onDownloadAttachment = onDownloadAttachment,
                        onOpenAttachment = onOpenAttachment,
                        onSaveApkFile = onSaveApkFile,
                        onEdit = onEditMessage,
                        onJumpToReply = onJumpToReply,
                        onReplyToMessage = onReplyMessage,
                        onForwardMessage = onForwardMessage,
                        onDeleteMessage = onDeleteMessage,
                        canEdit = canEdit,
                        canPin = canPin,
                        isPinned = isPinned,
                        onPinMessage = onPinMessage,
                        onUnpinMessage = onUnpinMessage,
                        onPinChat = onSavePin,
                        isTranscribing = isTranscribing,
                        transcriptionStatus = transcriptionStatusText,
                        onTranscribe = onTranscribeMessage,
                        onToggleSelect = onToggleSelect,
                        onStartSelection = onStartSelection,
                        onRetryFailed = onRetryFailed,
                        modifier = Modifier.padding(vertical = 4.dp),
                        onToggleReaction = remember(viewModel, msg) { ToggleMessageReactionAction(viewModel, msg) },
                        onVotePoll = remember(viewModel, msg) { VoteChatPollAction(viewModel, msg) },
                        onShowReaders = remember(viewModel, msg) { LoadMessageReadersAction(viewModel, msg) },
                    )
                }
            }
    }
}
