/*
 * Full-screen picker that lets the user tap an osmdroid map to choose a location, then save or
 * cancel. A header with a back button and title sits above a status line. The map fills the
 * remaining height, and a footer holds Cancel and Save. Taps write the point into the shared
 * selectedPoint state, which drives both the status text and whether Save is enabled. Save hands
 * that point's latitude and longitude to onConfirm. The created MapView is stored in mapViewRef,
 * where a disposal step such as MapViewDisposable can later pause and detach it.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zalririo.app.util.GeoFormats
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker

/**
 * The caller owns selectedPoint and mapViewRef, and this class writes to both. The initial
 * coordinates only set the starting centre and the hidden marker position, not selectedPoint, so
 * Save stays disabled until the first tap.
 */
internal class EventPlacePickerContent(
    private val selectedPoint: MutableState<GeoPoint?>,
    private val initialLatitude: Double,
    private val initialLongitude: Double,
    private val onDismiss: () -> Unit,
    private val mapViewRef: MutableState<MapView?>,
    private val onConfirm: (Double, Double) -> Unit
) {

    @Composable
    operator fun invoke() {
                Column(modifier = Modifier.fillMaxSize()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The back arrow and Cancel both call onDismiss, so leaving either way
                        // never calls onConfirm and drops any picked point.
                        IconButton(onClick = onDismiss) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Default.ArrowBack,
                                contentDescription = "Назад",
                            )
                        }
                        // weight(1f) gives the title all the row width left after the icon button.
                        Text(
                            text = "Место на карте",
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Shows the formatted coordinates once a point exists, otherwise a hint to tap
                    // the map. It recomposes whenever a tap updates selectedPoint.
                    Text(
                        text = selectedPoint.value?.let { "Выбрано: ${GeoFormats.formatCoordinates(it.latitude, it.longitude)}" }
                            ?: "Нажмите на карту, чтобы поставить маркер",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The factory runs only when the view is first created and there is no update
                    // block. Later changes to the initial coordinates therefore do not move the
                    // map; only taps change it.
                    AndroidView(
                        factory = { ctx ->
                            MapView(ctx).apply {
                                setTileSource(TileSourceFactory.MAPNIK)
                                setMultiTouchControls(true)
                                // Scales tiles to screen density so map text does not appear tiny
                                // on high-density displays.
                                setTilesScaledToDpi(true)
                                controller.setZoom(15.5)
                                controller.setCenter(GeoPoint(initialLatitude, initialLongitude))

                                // Hidden until the user picks a point on the map
                                val marker = Marker(this).apply {
                                    position = GeoPoint(initialLatitude, initialLongitude)
                                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                                    setDefaultIcon()
                                    infoWindow = null
                                    setVisible(false)
                                }
                                // The marker is a local captured by the tap receiver below, which
                                // moves and reveals it on each tap.
                                overlays.add(marker)

                                val receiver = object : MapEventsReceiver {
                                    // Fires on a confirmed single tap, so it does not fire for a
                                    // double-tap zoom. It stores the point, moves the marker there
                                    // and shows it. invalidate() requests a redraw so the marker
                                    // appears at once, and returning true consumes the tap.
                                    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                                        selectedPoint.value = p
                                        marker.position = p
                                        marker.setVisible(true)
                                        invalidate()
                                        return true
                                    }

                                    // Long presses are not handled; returning false leaves them to
                                    // the map or other overlays.
                                    override fun longPressHelper(p: GeoPoint): Boolean = false
                                }
                                // Added after the marker; this overlay only receives touch events
                                // and draws nothing itself.
                                overlays.add(MapEventsOverlay(receiver))
                                // Resumes the map as soon as it is built. This pairs with the
                                // onPause that runs through mapViewRef when the view is disposed.
                                onResume()
                                // Published last, after full setup, so anything reading mapViewRef
                                // sees a configured and resumed view.
                                mapViewRef.value = this
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(onClick = onDismiss) {
                            Text("Отмена")
                        }
                        // The click lambda is rebuilt only when onConfirm changes. It reads
                        // selectedPoint.value at click time, so it still sees the latest tap.
                        Button(
                            onClick = remember(onConfirm) {
                                {
                                    // With no point selected a click does nothing, although the
                                    // enabled flag already blocks that case.
                                    selectedPoint.value?.let { p ->
                                        onConfirm(p.latitude, p.longitude)
                                    }
                                }
                            },
                            enabled = selectedPoint.value != null,
                        ) {
                            Text("Сохранить")
                        }
                    }
                }
    }
}
