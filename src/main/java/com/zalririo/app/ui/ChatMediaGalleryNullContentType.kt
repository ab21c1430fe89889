/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.zalririo.app.ui

private object ChatMediaGalleryNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
