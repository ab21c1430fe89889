package com.zalririo.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import com.zalririo.app.data.GeofenceDto

// Badge showing the number of saved geofences.
internal class LocationBadge(
    private val geofences: androidx.compose.runtime.State<List<GeofenceDto>>
) {
    // Draws the geofence count badge when at least one zone is configured.
    @Composable
    operator fun invoke(
        boxContext: BoxScope
    ) {
        // An empty list shows no badge instead of one reading 0. The label gets the same State, so
        // both see one count.
        if (geofences.value.isNotEmpty()) {
            Badge {
                LocationBadgeLabel(geofences)(this)
            }
        }
    }
}
