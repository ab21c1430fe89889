/*
 * Toggles location sharing; null pause or interval fields are left unset.
 */
package com.zalririo.app.data

data class LocationSharingUpdateRequest(
    val enabled: Boolean,
    val pause_for_hours: Int? = null,
    val auto_share_interval_minutes: Int? = null,
)
