/*
 * Holds one geofence: a circle of radius_meters around latitude and longitude, watched for
 * target_user.
 */
package com.zalririo.app.data

data class GeofenceDto(
    val id: Int,
    val name: String,
    val target_user: UserDto,
    val latitude: Double,
    val longitude: Double,
    val radius_meters: Int,
    val notify_on_enter: Boolean = true,
    val notify_on_exit: Boolean = true,
    val is_inside: Boolean? = null,
    val created_at: String,
)
