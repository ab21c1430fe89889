/*
 * Title, start time and coordinates are required; every other field defaults to null when omitted.
 */
package com.zalririo.app.data

data class EventCreateRequest(
    val title: String,
    val description: String? = null,
    val starts_at: String,
    val ends_at: String? = null,
    val latitude: Double,
    val longitude: Double,
    val place_label: String? = null,
    val invitee_ids: List<Int>? = null,
)
