package com.zalririo.app.ui

// Maps a lazy list index to the content type of the item at that index.
private class ContentTypeOfItemAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must fall within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
