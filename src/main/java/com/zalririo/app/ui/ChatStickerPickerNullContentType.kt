/*
 * Content-type function for the sticker picker that always returns null.
 */
package com.zalririo.app.ui

private object ChatStickerPickerNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
