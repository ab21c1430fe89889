package com.zalririo.app.ui

// Default content type for lazy list items: none.
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
