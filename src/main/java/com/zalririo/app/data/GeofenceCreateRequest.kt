/*
 * Requires name, target_user_id and coordinates; radius_meters defaults to 200, both notify flags
 * true.
 */
package com.zalririo.app.data

data class GeofenceCreateRequest(
    val name: String,
    val target_user_id: Int,
    val latitude: Double,
    val longitude: Double,
    val radius_meters: Int = 200,
    val notify_on_enter: Boolean = true,
    val notify_on_exit: Boolean = true,
)
