package com.zalririo.app.ui

// Default content type for list items: none.
object ChatScreensItemsContentTypeDefault : Function1<Any?, Void?> {
    /**
     * Returning null for every item puts all items under one content type.
     */
    override fun invoke(it: Any?): Void? = null
}
