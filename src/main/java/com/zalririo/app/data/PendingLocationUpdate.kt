/*
 * One queued coordinate pair; createdAt defaults to the construction time in epoch milliseconds.
 */
package com.zalririo.app.data

data class PendingLocationUpdate(
    val latitude: Double,
    val longitude: Double,
    val createdAt: Long = System.currentTimeMillis(),
)
