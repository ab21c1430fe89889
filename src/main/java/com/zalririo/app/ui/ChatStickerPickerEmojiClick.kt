/*
 * Click handler that passes its fixed emoji to onStickerClick when invoked.
 */
package com.zalririo.app.ui

internal class ChatStickerPickerEmojiClick(
    private val onStickerClick: (String) -> Unit,
    private val emoji: String,
) : () -> Unit {
    override fun invoke() {
        onStickerClick(emoji)
    }
}
