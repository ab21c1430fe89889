/*
 * Mutable map state with no drawing logic of its own. Callers set the input lists, icons and
 * callbacks, and the same object holds the osmdroid Marker, Polygon and Polyline overlays plus
 * per-key caches of avatar URLs, icon drawables and position animators. cancelAnimations is its
 * only method.
 */
package com.zalririo.app.ui

import android.animation.ValueAnimator
import android.graphics.drawable.Drawable

import com.zalririo.app.data.GeofenceDto
import com.zalririo.app.data.LocationHistoryPointDto

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/**
 * Internal, so visible only in this module; it holds the map inputs and the overlays built from them.
 */
internal class MapOverlayState {
    var markers: List<MapMarker> = emptyList()
    var icons: Map<Int, Drawable> = emptyMap()
    var historyTrack: List<LocationHistoryPointDto> = emptyList()
    var onFriendSelected: ((Int) -> Unit)? = null
    var onRouteToFriend: ((Int, Double, Double, String) -> Unit)? = null
    var onEventSelected: ((Int) -> Unit)? = null
    var render: (() -> Unit)? = null
    var fallbackIcon: Drawable? = null

    val markerOverlays: MutableMap<Int, Marker> = mutableMapOf()
    val markerAvatarUrls: MutableMap<Int, String?> = mutableMapOf()
    val markerIconDrawables: MutableMap<Int, Drawable?> = mutableMapOf()
    val positionAnimators: MutableMap<Int, ValueAnimator> = mutableMapOf()
    val clusterOverlays: MutableList<Marker> = mutableListOf()
    var historyPolyline: Polyline? = null
    var historyHeadOverlay: Marker? = null
    var historyHeadIndex: Int? = null
    /**
     * Nullable, so no rendered head (null) stays distinct from index 0.
     */
    var renderedHistoryHeadIndex: Int? = null
    val geofenceOverlays: MutableList<Polygon> = mutableListOf()
    var geofences: List<GeofenceDto> = emptyList()
    var renderedGeofences: List<GeofenceDto> = emptyList()
    var renderedHistoryTrack: List<LocationHistoryPointDto> = emptyList()

    /**
     * Cancels every animator before clearing, so none keeps running untracked once removed; a
     * second call finds an empty map and does nothing.
     */
    fun cancelAnimations() {
        positionAnimators.values.forEach { it.cancel() }
        positionAnimators.clear()
    }
}
