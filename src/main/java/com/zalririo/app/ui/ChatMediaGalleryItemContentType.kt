/*
 * Turns a per-item content-type function into an index-based lookup over the items list.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

private class ChatMediaGalleryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatMessageDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
