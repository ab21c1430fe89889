/*
 * Turns a recorded video note file into a multipart part for upload. First it checks that the file
 * exists, is not empty and is within a size cap.
 */
package com.zalririo.app.util

import java.io.File

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

object VideoNoteAttachmentUtils {
    /**
     * This is 25 MiB, or 26,214,400 bytes. A file of exactly that size passes.
     */
    private const val MaxUploadBytes = 25L * 1024L * 1024L

    fun createChatVideoNotePart(videoFile: File): MultipartBody.Part {
        // A failed `require` throws IllegalArgumentException carrying this message, which callers
        // can show to the user.
        require(videoFile.exists() && videoFile.length() > 0L) {
            "Не удалось прочитать записанное видеосообщение"
        }
        require(videoFile.length() <= MaxUploadBytes) {
            "Видеосообщение слишком большое. Запишите короче (до 60 сек)."
        }
        val requestBody = videoFile.asRequestBody("video/mp4".toMediaType())
        return MultipartBody.Part.createFormData("file", "video_note.mp4", requestBody)
    }
}
