/*
 * Turns a recorded voice file into a multipart part. It checks only that the file exists and is
 * not empty, with no size cap.
 */
package com.zalririo.app.util

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

object VoiceAttachmentUtils {
    fun createChatVoicePart(audioFile: File): MultipartBody.Part {
        require(audioFile.exists() && audioFile.length() > 0L) {
            "Не удалось прочитать записанное голосовое сообщение"
        }
        // The part is sent as audio/mp4 with the file name voice.m4a, in form field "file".
        val requestBody = audioFile.asRequestBody("audio/mp4".toMediaType())
        return MultipartBody.Part.createFormData("file", "voice.m4a", requestBody)
    }
}
