/*
 * A key function that maps every item, including null, to null.
 */
package com.zalririo.app.ui

object NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
