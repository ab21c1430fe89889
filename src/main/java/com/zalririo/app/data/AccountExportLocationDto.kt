/*
 * Holds exported coordinates along with the time they were updated.
 */
package com.zalririo.app.data

data class AccountExportLocationDto(
    val latitude: Double,
    val longitude: Double,
    val updated_at: String
)
