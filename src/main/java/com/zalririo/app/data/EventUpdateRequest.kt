/*
 * Every field is nullable and defaults to null, so callers can name only the fields they set.
 */
package com.zalririo.app.data

data class EventUpdateRequest(
    val title: String? = null,
    val description: String? = null,
    val starts_at: String? = null,
    val ends_at: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val place_label: String? = null,
)
