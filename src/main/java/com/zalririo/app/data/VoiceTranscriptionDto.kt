/*
 * Holds a transcription result; status defaults to "completed" and every other field defaults to
 * null.
 */
package com.zalririo.app.data

data class VoiceTranscriptionDto(
    val text: String? = null,
    val status: String = "completed",
    val language: String? = null,
    val transcribed_at: String? = null,
)
