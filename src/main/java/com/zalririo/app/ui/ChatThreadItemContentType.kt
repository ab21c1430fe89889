package com.zalririo.app.ui

// Content type for each list item: the item is looked up but no type is given.
private class ChatThreadItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws when i is outside the list's range.
        items[i]
        return null
    }
}
