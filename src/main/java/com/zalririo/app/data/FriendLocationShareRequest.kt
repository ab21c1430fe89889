/*
 * Wraps one share flag, with no default, in an object.
 */
package com.zalririo.app.data

data class FriendLocationShareRequest(val share: Boolean)
