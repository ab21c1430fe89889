/*
 * Pairs a user with role and RSVP strings; responded_at may be null.
 */
package com.zalririo.app.data

data class EventMemberDto(
    val user: UserDto,
    val role: String,
    val rsvp: String,
    val invited_at: String,
    val responded_at: String? = null,
)
