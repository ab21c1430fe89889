/*
 * Returns the non-null key of items[index]; an out-of-range index throws.
 */
package com.zalririo.app.ui

class ChatScreensItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
