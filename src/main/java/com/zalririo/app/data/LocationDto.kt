/*
 * Pairs a user with coordinates and a server-sent update timestamp.
 */
package com.zalririo.app.data

data class LocationDto(
    val user: UserDto,
    val latitude: Double,
    val longitude: Double,
    val updated_at: String,
)
