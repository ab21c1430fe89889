/*
 * Holds the data for one map marker: a friend, the current user, or an event.
 */
package com.zalririo.app.ui

internal data class FriendMarkerRelatedObject(
    val userId: Int,
    val latitude: Double,
    val longitude: Double,
    val title: String,
    val isMe: Boolean,
    val isEvent: Boolean = false,
    val eventId: Int? = null,
)
