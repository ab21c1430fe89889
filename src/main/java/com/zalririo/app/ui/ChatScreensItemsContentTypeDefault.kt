package com.zalririo.app.ui

// Default content type for list items: none.
object ChatScreensItemsContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items under one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
