package com.zalririo.app.ui

/** Where the device is now, shown on the map without being sent to anyone. */
data class DeviceLocationPreview(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float? = null,
)
