/*
 * Wraps a per-item content-type function so it can be called with an index into items.
 */
package com.zalririo.app.ui

private class MessageSearchContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
