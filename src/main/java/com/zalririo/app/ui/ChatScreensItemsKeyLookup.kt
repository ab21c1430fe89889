package com.zalririo.app.ui

class ChatScreensItemsKeyLookup(
    private val key: Function1<Any?, Any>,
    private val items: List<*>
) : Function1<Int, Any> {

    /**
     * Maps a list index to its item's key; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
