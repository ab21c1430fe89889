/*
 * Holds exported profile settings, where sharing defaults to enabled, the auto-share interval to
 * zero, and optional strings to null.
 */
package com.zalririo.app.data

data class AccountExportProfileDto(
    val id: Int,
    val username: String,
    val display_name: String,
    val telegram_username: String? = null,
    val location_sharing_enabled: Boolean = true,
    val location_auto_share_interval_minutes: Int = 0,
    val created_at: String,
    val last_seen_at: String? = null
)
