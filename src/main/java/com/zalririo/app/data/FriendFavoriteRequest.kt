/*
 * Wraps a single required favorite flag in its own object.
 */
package com.zalririo.app.data

data class FriendFavoriteRequest(val favorite: Boolean)
