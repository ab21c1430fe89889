/*
 * Adapts a per-item content-type function into an index-based one over a fixed list.
 */
package com.zalririo.app.ui

internal class ChatListItemContentType(
        private val contentType: (Any?) -> Any?,
        private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
