/*
 * One recorded position in a history track, with its time as text.
 */
package com.zalririo.app.data

data class LocationHistoryPointDto(
    val latitude: Double,
    val longitude: Double,
    val recorded_at: String,
)
