/*
 * Uploads the audio file as a chat attachment, sends its URL through the chat hub, and appends the
 * returned message to the chat list.
 */
package com.zalririo.app.ui

import com.zalririo.app.util.VoiceAttachmentUtils

import java.io.File

internal suspend fun sendChatVoiceBody(
    audioFile: File,
    model: MainViewModel,
    chatId: Int,
    durationSeconds: Int,
    replyToMessageId: Int?,
) {
    runCatching {
        val part = VoiceAttachmentUtils.createChatVoicePart(audioFile)
        val uploaded = model.repo.uploadChatAttachment(chatId, part)
        model.chatHub.sendVoice(
            chatId,
            uploaded.attachment_url,
            durationSeconds,
            replyToMessageId,
        )
    }.onSuccess { sent ->
        model._chatMessages.value = (model._chatMessages.value + sent).distinctBy { it.id }
    }.onFailure { model.showError(it) }
    // Runs after success or failure, so the local recording is deleted either way.
    audioFile.delete()
}
