/*
 * Outcome of a location request: coordinates with optional accuracy, or a user-facing failure
 * message.
 */
package com.zalririo.app.location

sealed class LocationResult {
    data class Ok(
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Float? = null
    ) : LocationResult()

    data class Fail(val message: String) : LocationResult()
}
