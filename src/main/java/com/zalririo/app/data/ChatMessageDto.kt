/*
 * Mirrors one chat message using snake_case property names as wire keys, with defaults for
 * optional fields. Its helpers judge attachments by URL extension alone, and photoUrls calls
 * isVideoNote first so a video note never yields photos.
 */
package com.zalririo.app.data

import com.google.gson.annotations.SerializedName

data class ChatMessageDto(
    val id: Int,
    val chat_id: Int,
    val sender: UserDto,
    val text: String,
    val created_at: String,
    val status: String = "sent",
    val reactions: List<MessageReactionDto> = emptyList(),
    val attachment_url: String? = null,
    val reply_to: MessageReplyPreviewDto? = null,
    val message_type: String = "text",
    val poll: PollDto? = null,
    val edited_at: String? = null,
    @SerializedName("is_deleted") val is_deleted: Boolean = false,
    val deleted_at: String? = null,
    val client_nonce: String? = null,
    val attachment_urls: List<String>? = null,
    val forwarded_from: MessageForwardPreviewDto? = null,
    val transcription: VoiceTranscriptionDto? = null,
) {
    /**
     * Prefers the filtered attachment_urls list and falls back to attachment_url, so [a.jpg,
     * b.mp4] gives [a.jpg]. Returned URLs keep their query strings.
     */
    fun photoUrls(): List<String> {
        if (isVideoNote() || message_type == "voice") return emptyList()
        val fromArray = attachment_urls.orEmpty().filter { isImagePath(it) }
        if (fromArray.isNotEmpty()) return fromArray
        val u = attachment_url
        return if (!u.isNullOrBlank() && isImagePath(u)) listOf(u) else emptyList()
    }

    /**
     * The query string is cut off before matching, so clip.MP4?t=3 counts as a video note. With no
     * attachment the path is empty and the result is false.
     */
    fun isVideoNote(): Boolean {
        if (message_type == "video_note") return true
        if (message_type == "voice" || message_type == "sticker" || message_type == "poll") return false
        val u = attachment_url ?: attachment_urls?.firstOrNull() ?: ""
        val path = u.substringBefore('?').lowercase()
        return path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".mov")
    }

    /**
     * Anything that does not end in one of the listed video or audio extensions counts as an
     * image, including a path with no extension.
     */
    private fun isImagePath(u: String): Boolean {
        val path = u.substringBefore('?').lowercase()
        return !(path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".mov") ||
            path.endsWith(".m4a") || path.endsWith(".aac") || path.endsWith(".mp3") ||
            path.endsWith(".ogg") || path.endsWith(".wav") || path.endsWith(".3gp"))
    }
}
