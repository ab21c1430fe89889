package com.zalririo.app.ui

// Default key provider for grid items: no explicit key.
private object EmojiPickerGridNullKey : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null key.
     */
    override fun invoke(item: Any?) = null
}
