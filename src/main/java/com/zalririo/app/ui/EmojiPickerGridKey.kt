/*
 * Turns a per-item key function into a lookup by index in items.
 */
package com.zalririo.app.ui

private class EmojiPickerGridKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
