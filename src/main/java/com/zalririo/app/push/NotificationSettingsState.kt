/*
 * Holds the on/off switches for each notification category under one master switch, with all
 * switches on by default; isCategoryEnabled tells whether a category may notify.
 */
package com.zalririo.app.push

data class NotificationSettingsState(
    val masterEnabled: Boolean = true,
    val chatEnabled: Boolean = true,
    val friendRequestEnabled: Boolean = true,
    val sosEnabled: Boolean = true,
    val geofenceEnabled: Boolean = true,
    val eventEnabled: Boolean = true,
) {
    fun isCategoryEnabled(category: NotificationCategory): Boolean {
        // A master switch that is off overrides every category, so chatEnabled = true still gives
        // false here.
        if (!masterEnabled) return false
        return when (category) {
            NotificationCategory.Chat -> chatEnabled
            NotificationCategory.FriendRequest -> friendRequestEnabled
            NotificationCategory.Sos -> sosEnabled
            NotificationCategory.Geofence -> geofenceEnabled
            NotificationCategory.Event -> eventEnabled
        }
    }
}
