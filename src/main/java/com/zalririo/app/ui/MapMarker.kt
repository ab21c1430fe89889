/*
 * Marker data for the map; avatarUrl and eventId may be null, while isMe and isEvent default to
 * false.
 */
package com.zalririo.app.ui

data class MapMarker(
    val id: Int,
    val title: String,
    val snippet: String,
    val latitude: Double,
    val longitude: Double,
    val avatarUrl: String? = null,
    val isMe: Boolean = false,
    val isEvent: Boolean = false,
    val eventId: Int? = null
)
