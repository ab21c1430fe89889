package com.zalririo.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.data.PollDto
import com.zalririo.app.util.DateTimeFormats
import com.zalririo.app.util.VoicePlaybackController

/** One message of a thread: its content, time and status, and the long-press menu of what it allows. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    msg: ChatMessageDto,
    isMine: Boolean,
    myId: Int?,
    isGroup: Boolean,
    highlight: Boolean,
    selected: Boolean,
    selectionMode: Boolean,
    editEnabled: Boolean,
    replyEnabled: Boolean,
    imageUrls: List<String>,
    apkDownloading: Boolean,
    voiceAudioUrl: String?,
    voicePlayback: VoicePlaybackController,
    voiceChatId: Int,
    onStopVoicePlayback: () -> Unit,
    videoNoteAudioUrl: String?,
    videoNoteActive: Boolean,
    onPlayVideoNote: () -> Unit,
    onStopVideoNote: () -> Unit,
    onCloseVideoNote: () -> Unit,
    onDownloadAttachment: (String) -> Unit,
    onOpenAttachment: (String) -> Unit,
    onSaveApkFile: (String) -> Unit,
    onEdit: () -> Unit,
    onJumpToReply: (Int) -> Unit,
    onReplyToMessage: () -> Unit,
    onForwardMessage: () -> Unit,
    onDeleteMessage: () -> Unit,
    canEdit: Boolean,
    canPin: Boolean,
    isPinned: Boolean,
    onPinMessage: () -> Unit,
    onUnpinMessage: () -> Unit,
    onPinChat: () -> Unit,
    isTranscribing: Boolean,
    transcriptionStatus: String?,
    onTranscribe: () -> Unit,
    onToggleSelect: () -> Unit,
    onStartSelection: () -> Unit,
    onRetryFailed: (() -> Unit)?,
    modifier: Modifier = Modifier,
    onToggleReaction: ((String) -> Unit)? = null,
    onVotePoll: ((List<Int>) -> Unit)? = null,
    onShowReaders: (() -> Unit)? = null,
) {
    var menuOpen by remember { mutableStateOf(false) }
    val videoSpeed = remember { mutableFloatStateOf(1f) }
    val colors = MaterialTheme.colorScheme
    val container = when {
        selected -> colors.secondaryContainer
        highlight -> colors.tertiaryContainer
        isMine -> colors.primaryContainer
        else -> colors.surfaceVariant
    }
    // An APK passes for a photo by its path, so it is told apart here and offered to install.
    val isApk = { url: String -> url.substringBefore('?').endsWith(".apk", ignoreCase = true) }
    val photos = imageUrls.filterNot(isApk)
    val fileUrl = imageUrls.firstOrNull(isApk)
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp),
        horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start,
    ) {
        Box {
            Surface(
                color = container,
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .combinedClickable(
                        onClick = { if (selectionMode) onToggleSelect() },
                        onLongClick = { if (selectionMode) onToggleSelect() else menuOpen = true },
                    ),
            ) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (isGroup && !isMine) {
                        Text(msg.sender.display_name, style = MaterialTheme.typography.labelMedium, color = colors.primary)
                    }
                    msg.forwarded_from?.let { Text("Переслано от ${it.sender_name}", style = MaterialTheme.typography.labelSmall, fontStyle = FontStyle.Italic) }
                    msg.reply_to?.let { reply ->
                        Column(
                            Modifier.fillMaxWidth().background(colors.surface.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                                .clickable { onJumpToReply(reply.id) }.padding(6.dp),
                        ) {
                            Text(reply.sender_name, style = MaterialTheme.typography.labelSmall, color = colors.primary)
                            Text(reply.text.ifBlank { "Вложение" }, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                        }
                    }
                    when {
                        msg.is_deleted -> Text("Сообщение удалено", fontStyle = FontStyle.Italic, color = colors.onSurfaceVariant)
                        msg.message_type == "sticker" -> Text(msg.text, fontSize = 56.sp)
                        msg.poll != null -> PollView(msg.poll, enabled = onVotePoll != null && !selectionMode) { onVotePoll?.invoke(it) }
                        voiceAudioUrl != null -> VoiceMessagePlayer(voicePlayback, msg.id, voiceChatId, voiceAudioUrl, msg.text, onStopVoicePlayback)
                        videoNoteAudioUrl != null -> VideoNotePlayer(
                            videoUrl = videoNoteAudioUrl,
                            durationText = msg.text,
                            isActive = videoNoteActive,
                            onPlayRequest = onPlayVideoNote,
                            onPauseRequest = onStopVideoNote,
                            onCompleted = onCloseVideoNote,
                            playbackSpeed = videoSpeed.floatValue,
                            onPlaybackSpeedChange = SetVideoSpeed(videoSpeed),
                        )
                        else -> {
                            photos.forEach { url ->
                                AsyncImage(
                                    model = url,
                                    contentDescription = "Фото",
                                    // Sized before it loads, so that it can be tapped at once.
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).clickable { onOpenAttachment(url) },
                                )
                            }
                            fileUrl?.let { url ->
                                val name = url.substringBefore('?').substringAfterLast('/')
                                Text(name, fontWeight = FontWeight.Medium)
                                Row {
                                    if (name.endsWith(".apk", ignoreCase = true)) {
                                        TextButton(onClick = { onSaveApkFile(url) }, enabled = !apkDownloading) {
                                            Text(if (apkDownloading) "Загрузка…" else "Установить")
                                        }
                                    } else {
                                        TextButton(onClick = { onOpenAttachment(url) }) { Text("Открыть") }
                                    }
                                    TextButton(onClick = { onDownloadAttachment(url) }) { Text("Скачать") }
                                }
                                if (apkDownloading && name.endsWith(".apk", ignoreCase = true)) LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                            if (msg.text.isNotBlank()) Text(msg.text)
                        }
                    }
                    msg.transcription?.text?.let { Text(it, style = MaterialTheme.typography.bodySmall, fontStyle = FontStyle.Italic) }
                    if (isTranscribing) Text(transcriptionStatus ?: "Расшифровка…", style = MaterialTheme.typography.labelSmall)
                    if (msg.reactions.isNotEmpty()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            msg.reactions.groupingBy { it.emoji }.eachCount().forEach { (emoji, count) ->
                                val mine = msg.reactions.any { it.emoji == emoji && it.user_id == myId }
                                Text(
                                    "$emoji $count",
                                    style = MaterialTheme.typography.labelMedium,
                                    modifier = Modifier
                                        .background(if (mine) colors.primary.copy(alpha = 0.2f) else colors.surface, RoundedCornerShape(10.dp))
                                        .clickable(enabled = onToggleReaction != null) { onToggleReaction?.invoke(emoji) }
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                )
                            }
                        }
                    }
                    Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                        if (msg.edited_at != null && !msg.is_deleted) Text("изм. ", style = MaterialTheme.typography.labelSmall)
                        Text(DateTimeFormats.formatMessageTime(msg.created_at), style = MaterialTheme.typography.labelSmall)
                        if (isMine) {
                            val (icon, label) = when (msg.status) {
                                "read" -> Icons.Default.DoneAll to "Прочитано"
                                "delivered" -> Icons.Default.DoneAll to "Доставлено"
                                "failed" -> Icons.Default.ErrorOutline to "Не отправлено"
                                "pending" -> Icons.Default.Schedule to "Отправляется"
                                else -> Icons.Default.Done to "Отправлено"
                            }
                            Icon(icon, contentDescription = label, modifier = Modifier.padding(start = 4.dp).size(14.dp),
                                tint = if (msg.status == "read") colors.primary else colors.onSurfaceVariant)
                        }
                    }
                    onRetryFailed?.let { TextButton(onClick = it) { Text("Повторить") } }
                }
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                @Composable
                fun item(text: String, action: () -> Unit) =
                    DropdownMenuItem(text = { Text(text) }, onClick = { menuOpen = false; action() })
                if (onToggleReaction != null && !msg.is_deleted && msg.id > 0) {
                    Row(Modifier.padding(horizontal = 8.dp)) {
                        MessageReactions.forEach { emoji ->
                            Text(emoji, fontSize = 22.sp, modifier = Modifier.clickable { menuOpen = false; onToggleReaction(emoji) }.padding(4.dp))
                        }
                    }
                }
                if (replyEnabled) item("Ответить", onReplyToMessage)
                if (editEnabled && canEdit) item("Изменить", onEdit)
                if (!msg.is_deleted && msg.id > 0) item("Переслать", onForwardMessage)
                if (canPin) item(if (isPinned) "Открепить" else "Закрепить", if (isPinned) onUnpinMessage else onPinMessage)
                if (voiceAudioUrl != null && msg.transcription?.text == null && !isTranscribing) item("Расшифровать", onTranscribe)
                if (isMine && onShowReaders != null && msg.id > 0) item("Кто прочитал", onShowReaders)
                item("Выбрать", onStartSelection)
                item("Закрепить чат", onPinChat)
                if (isMine && !msg.is_deleted && msg.id > 0) item("Удалить", onDeleteMessage)
            }
        }
    }
}

/** The reactions that a message can get. */
internal val MessageReactions = listOf("👍", "❤️", "😂", "😮", "😢", "🙏", "🔥", "👎")

/** A poll: its options with their votes; one tap votes where one answer is allowed, else a button sends the choice. */
@Composable
private fun PollView(poll: PollDto, enabled: Boolean, onVote: (List<Int>) -> Unit) {
    var chosen by remember(poll.my_option_ids) { mutableStateOf(poll.my_option_ids.toSet()) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(poll.question, fontWeight = FontWeight.Medium)
        poll.options.forEach { option ->
            val picked = option.id in chosen
            Row(
                Modifier.fillMaxWidth().clickable(enabled = enabled) {
                    if (poll.allows_multiple) chosen = if (picked) chosen - option.id else chosen + option.id
                    else onVote(listOf(option.id))
                }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(if (picked) "◉ " else "○ ")
                Text(option.text, Modifier.weight(1f))
                Text(option.votes.toString(), style = MaterialTheme.typography.labelMedium)
            }
        }
        if (poll.allows_multiple && enabled) {
            TextButton(onClick = { onVote(chosen.toList()) }, enabled = chosen != poll.my_option_ids.toSet()) { Text("Голосовать") }
        }
        Text("Проголосовали: ${poll.total_voters}", style = MaterialTheme.typography.labelSmall)
    }
}

/** A voice message: play or pause through the shared controller, its progress and length. */
@Composable
fun VoiceMessagePlayer(
    controller: VoicePlaybackController,
    messageId: Int,
    chatId: Int,
    url: String,
    durationHint: String,
    onPlay: () -> Unit = {},
) {
    val state by controller.state.collectAsState()
    val mine = state?.takeIf { it.messageId == messageId }
    val playing = mine?.isPlaying == true
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            if (!playing) onPlay()
            controller.toggle(messageId, chatId, url)
        }) {
            Icon(
                if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (playing) "Пауза" else "Слушать",
            )
        }
        Column(Modifier.width(120.dp)) {
            LinearProgressIndicator(
                progress = { mine?.let { if (it.durationMs > 0) it.positionMs / it.durationMs.toFloat() else 0f } ?: 0f },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(durationHint, style = MaterialTheme.typography.labelSmall)
        }
        val speed by controller.playbackSpeed.collectAsState()
        TextButton(onClick = { controller.cycleSpeed() }) { Text("${if (speed % 1f == 0f) speed.toInt() else speed}×") }
    }
}
