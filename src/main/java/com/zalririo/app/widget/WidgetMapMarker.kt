/*
 * Coordinates and caption for one point drawn on a widget map.
 */
package com.zalririo.app.widget

internal data class WidgetMapMarker(
    val latitude: Double,
    val longitude: Double,
    val label: String,
    val isMe: Boolean = false,
)
