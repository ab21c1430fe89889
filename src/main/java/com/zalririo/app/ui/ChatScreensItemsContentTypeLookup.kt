/*
 * Applies contentType to items[index]; an index outside items throws IndexOutOfBoundsException.
 */
package com.zalririo.app.ui

class ChatScreensItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
