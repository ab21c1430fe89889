/*
 * Tears down a map when its Compose effect is disposed: it reports the current camera, unregisters
 * a lifecycle observer, stops overlay animations, then pauses and detaches the map view.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.osmdroid.views.MapView

internal class FriendsMapDisposeEffect(
    private val mapView: MapView,
    private val onCameraSave: (MapCameraState) -> Unit,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val overlayState: MapOverlayState,
) : DisposableEffectResult {
    override fun dispose() {
        val mapView = mapView
        val center = mapView.mapCenter
        // The camera is read and saved first, while the map is still attached.
        onCameraSave(MapCameraState(center.latitude, center.longitude, mapView.zoomLevelDouble))
        lifecycle.removeObserver(observer)
        overlayState.cancelAnimations()
        mapView.onPause()
        mapView.onDetach()
    }
}
