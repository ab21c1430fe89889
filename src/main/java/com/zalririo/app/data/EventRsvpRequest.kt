/*
 * Carries one RSVP status as a plain, unvalidated string.
 */
package com.zalririo.app.data

data class EventRsvpRequest(
    val status: String,
)
