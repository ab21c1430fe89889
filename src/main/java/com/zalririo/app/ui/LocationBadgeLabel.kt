package com.zalririo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.zalririo.app.data.GeofenceDto

// Renders the number of saved geofences as the badge label.
internal class LocationBadgeLabel(
    private val geofences: androidx.compose.runtime.State<List<GeofenceDto>>
) {
    // Emits the saved geofence count for the location tab badge.
    @Composable
    operator fun invoke(
        badgeScope: RowScope
    ) {
        // From LocationBadge this runs only for a non-empty list, so the label starts at 1.
        Text(geofences.value.size.toString())
    }
}
