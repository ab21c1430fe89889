/*
 * Maps a list index to an item key by applying key to items[index].
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

private class ChatMediaGalleryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<ChatMessageDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
