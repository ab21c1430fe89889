/*
 * Binds one emoji to a click callback as a no-argument handler.
 */
package com.zalririo.app.ui

internal class EmojiPickerClick(private val onEmojiClick: (String) -> Unit, private val emoji: String) : () -> Unit {
    override fun invoke() = onEmojiClick(emoji)
}
