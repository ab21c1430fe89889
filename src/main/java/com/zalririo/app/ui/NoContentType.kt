/*
 * Content-type function that returns null for any item, so every item gets the same null content
 * type.
 */
package com.zalririo.app.ui

object NoContentType : (Any?) -> Nothing? {
        override fun invoke(item: Any?): Nothing? =
                null
}
