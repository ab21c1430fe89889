/*
 * Describes a partial geofence edit whose fields all default to null; it has no fields for
 * position or target user.
 */
package com.zalririo.app.data

data class GeofenceUpdateRequest(
    val name: String? = null,
    val radius_meters: Int? = null,
    val notify_on_enter: Boolean? = null,
    val notify_on_exit: Boolean? = null,
)
