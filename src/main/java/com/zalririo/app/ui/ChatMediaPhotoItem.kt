/*
 * A photo from a chat, tied to its message and creation time.
 */
package com.zalririo.app.ui

private data class ChatMediaPhotoItem(
    val messageId: Int,
    val url: String,
    val createdAt: String,
)
