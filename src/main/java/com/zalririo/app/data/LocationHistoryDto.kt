/*
 * Holds a user's recorded track over some hours; points default empty.
 */
package com.zalririo.app.data

data class LocationHistoryDto(
    val user_id: Int,
    val hours: Int,
    val points: List<LocationHistoryPointDto> = emptyList(),
)
