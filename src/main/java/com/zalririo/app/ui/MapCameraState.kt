/*
 * Map camera position held as latitude, longitude and zoom, all Doubles.
 */
package com.zalririo.app.ui

data class MapCameraState(
    val latitude: Double,
    val longitude: Double,
    val zoom: Double
)
