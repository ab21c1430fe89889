package com.zalririo.app.ui

// Maps a lazy list index to the key of the item at that index.
private class KeyOfItemAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must fall within items, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
