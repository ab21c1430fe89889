/*
 * Carries one user's profile, Telegram link and location-sharing settings as a plain value record.
 */
package com.zalririo.app.data

/**
 * Only id, username and display_name lack defaults, and sharing starts enabled and visible.
 */
data class UserDto(
    val id: Int,
    val username: String,
    val display_name: String,
    val avatar_url: String? = null,
    val telegram_linked: Boolean = false,
    val telegram_username: String? = null,
    val location_sharing_enabled: Boolean = true,
    val location_share_paused_until: String? = null,
    val location_visible_now: Boolean = true,
    val location_auto_share_interval_minutes: Int = 0,
    val last_seen_at: String? = null,
    val status: String? = null,
)
