/*
 * Immutable snapshot of one voice message's playback, holding its progress in milliseconds.
 */
package com.zalririo.app.util

data class VoicePlaybackState(
    val messageId: Int,
    val chatId: Int,
    val audioUrl: String,
    val isPlaying: Boolean = false,
    val isPrepared: Boolean = false,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
)
