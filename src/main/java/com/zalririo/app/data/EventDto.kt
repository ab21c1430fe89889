/*
 * Holds one event with its creator, member list and per-status counts.
 */
package com.zalririo.app.data

/**
 * my_rsvp defaults to "pending", flags to false and counts to zero; counts are stored, not
 * computed from members.
 */
data class EventDto(
    val id: Int,
    val title: String,
    val description: String? = null,
    val starts_at: String,
    val ends_at: String? = null,
    val latitude: Double,
    val longitude: Double,
    val place_label: String? = null,
    val creator: UserDto,
    val my_rsvp: String = "pending",
    val is_organizer: Boolean = false,
    val is_cancelled: Boolean = false,
    val going_count: Int = 0,
    val maybe_count: Int = 0,
    val pending_count: Int = 0,
    val declined_count: Int = 0,
    val created_at: String,
    val members: List<EventMemberDto> = emptyList(),
)
