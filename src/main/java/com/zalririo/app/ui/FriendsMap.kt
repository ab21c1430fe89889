/*
 * Shows an osmdroid map inside Compose with the user's own position, a device location preview,
 * friends, events, geofence circles and a history track. The composable builds a marker list from
 * its inputs and loads circular avatar icons on the IO dispatcher. On each AndroidView update it
 * copies markers, icons and callbacks into a remembered MapOverlayState. renderMapOverlays then
 * matches the osmdroid overlays to that state, and it runs again on every scroll and zoom through
 * the stored render lambda. Below zoom 12, markers that share a grid cell become count bubbles,
 * and focus requests and history fitting wait until the view has a size.
 */
package com.zalririo.app.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.ViewTreeObserver
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.transform.CircleCropTransformation
import com.zalririo.app.data.EventDto
import com.zalririo.app.data.GeofenceDto
import com.zalririo.app.data.LocationDto
import com.zalririo.app.data.LocationHistoryPointDto
import com.zalririo.app.util.DateTimeFormats
import com.zalririo.app.util.GeoFormats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/**
 * Zoom below which renderMapOverlays groups markers into grid-cell clusters; at or above it every
 * marker gets its own overlay.
 */
private const val CLUSTER_ZOOM_THRESHOLD = 12.0
/**
 * This id is negative so it stays apart from user ids. Click handling and DevicePreview focus find
 * the preview's overlay by this id.
 */
private const val DEVICE_PREVIEW_MARKER_ID = -1
/**
 * eventMarkerId subtracts the event id from this base, so event 5 gets marker id -2_000_005.
 */
private const val EVENT_MARKER_BASE = -2_000_000
/**
 * Vertex count of each geofence polygon, giving a step of 360 / 64 = 5.625 degrees between points.
 */
private const val GEOFENCE_CIRCLE_POINTS = 64
/**
 * Length of the ValueAnimator that slides an existing marker from its current position to a new
 * one.
 */
private const val MARKER_ANIMATION_DURATION_MS = 400L

/**
 * The marker list is built from myLocation, devicePreview, friendLocations and events.
 * historyTrack, historyHeadIndex, geofences and the callbacks go straight into the overlay state.
 * A focusRequest is applied again when its token, the markers or the preview change, and
 * onFocusHandled runs only after the focus has been applied.
 */
@Composable
fun FriendsMap(
    friendLocations: List<LocationDto>,
    myLocation: LocationDto?,
    devicePreview: DeviceLocationPreview?,
    historyTrack: List<LocationHistoryPointDto> = emptyList(),
    focusRequest: MapFocusRequest?,
    onFocusHandled: () -> Unit,
    initialCamera: MapCameraState?,
    onCameraSave: (MapCameraState) -> Unit,
    resolveAvatarUrl: (String?) -> String?,
    modifier: Modifier = Modifier,
    geofences: List<GeofenceDto> = emptyList(),
    events: List<EventDto> = emptyList(),
    historyHeadIndex: Int? = null,
    onRouteToFriend: ((Int, Double, Double, String) -> Unit)? = null,
    onFriendSelected: ((Int) -> Unit)? = null,
    onEventSelected: ((Int) -> Unit)? = null,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Icon edge in pixels for 48dp; at density 2.75 this gives 132 px, and the value is a key of
    // the icon-loading effect.
    val iconSizePx = with(LocalDensity.current) { 48.dp.roundToPx() }

    // Order matters: the own marker comes first, then the preview, friends and events. Lookups
    // such as firstOrNull { it.isMe } therefore pick the own location before the preview.
    val markers = remember(friendLocations, myLocation, devicePreview, events) {
        buildList {
            // The own marker's snippet is the formatted coordinates with the update time on a
            // second line, and its avatar URL goes through resolveAvatarUrl.
            if (myLocation != null) {
                add(
                    MapMarker(
                        myLocation.user.id,
                        "Вы",
                        "${GeoFormats.formatCoordinates(myLocation.latitude, myLocation.longitude)}\n" +
                            DateTimeFormats.formatUpdatedAt(myLocation.updated_at),
                        myLocation.latitude,
                        myLocation.longitude,
                        resolveAvatarUrl(myLocation.user.avatar_url),
                        isMe = true,
                    ),
                )
            }
            // The preview is flagged isMe only when there is no own location. In that case Me
            // focus and the own-marker ring colour apply to it; otherwise it is a plain marker
            // with the other label.
            if (devicePreview != null) {
                add(
                    MapMarker(
                        DEVICE_PREVIEW_MARKER_ID,
                        if (myLocation == null) "Вы здесь" else "Сейчас",
                        GeoFormats.formatCoordinates(devicePreview.latitude, devicePreview.longitude),
                        devicePreview.latitude,
                        devicePreview.longitude,
                        isMe = myLocation == null,
                    ),
                )
            }
            // A blank display name, including one made only of whitespace, falls back to the
            // username.
            friendLocations.forEach { location ->
                add(
                    MapMarker(
                        location.user.id,
                        location.user.display_name.ifBlank { location.user.username },
                        "${GeoFormats.formatCoordinates(location.latitude, location.longitude)}\n" +
                            DateTimeFormats.formatUpdatedAt(location.updated_at),
                        location.latitude,
                        location.longitude,
                        resolveAvatarUrl(location.user.avatar_url),
                    ),
                )
            }
            // An event's snippet holds its start time, plus a second line with the place label
            // only when that label is non-blank.
            events.forEach { event ->
                val snippet = buildString {
                    append(DateTimeFormats.formatUpdatedAt(event.starts_at))
                    event.place_label?.takeIf { it.isNotBlank() }?.let { label ->
                        append('\n')
                        append(label)
                    }
                }
                // Event markers carry no avatar URL, so their icon is the title's initial on the
                // event ring colour.
                add(
                    MapMarker(
                        eventMarkerId(event.id),
                        event.title,
                        snippet,
                        event.latitude,
                        event.longitude,
                        isEvent = true,
                        eventId = event.id,
                    ),
                )
            }
        }
    }

    // markerIcons holds the drawables loaded so far, keyed by marker id. They are kept across
    // recompositions and replaced as a whole map so the update block sees the new value.
    var markerIcons by remember { mutableStateOf<Map<Int, Drawable>>(emptyMap()) }
    // Stores the avatar URL each icon was built from, so a changed avatar for the same id can be
    // detected.
    var iconAvatarUrls by remember { mutableStateOf<Map<Int, String?>>(emptyMap()) }
    // The icon effect restarts only when these id-URL pairs or the icon size change, so a marker
    // that only moves does not reload its icon.
    val iconKeys = remember(markers) { markers.map { it.id to it.avatarUrl } }

    LaunchedEffect(iconKeys, iconSizePx) {
        // If a key changes while icons are loading, LaunchedEffect cancels this coroutine before
        // the assignments below. The next run then finds the same markers still missing and loads
        // them.
        val activeIds = markers.map { it.id }.toSet()
        // Only markers without an icon or with a changed avatar need loading.
        val missing = markers.filter { marker ->
            markerIcons[marker.id] == null || iconAvatarUrls[marker.id] != marker.avatarUrl
        }
        // Nothing to load: this branch only drops icons of markers that left the list.
        if (missing.isEmpty()) {
            markerIcons = markerIcons.filterKeys { it in activeIds }
        } else {
            // Icons of markers that are still present are kept, and the newly loaded ones are
            // added; `+` lets a reloaded icon replace the old entry under the same id.
            val retained = markerIcons.filterKeys { it in activeIds }
            markerIcons = retained + loadMarkerIcons(context, missing, iconSizePx)
        }
        // URLs are recorded only after loading, so the next run compares against what the icons
        // were actually built from.
        iconAvatarUrls = markers.associate { it.id to it.avatarUrl }
    }

    // Default osmdroid pin, used for any marker whose avatar icon has not loaded yet.
    val fallbackIcon = remember {
        ContextCompat.getDrawable(context, org.osmdroid.library.R.drawable.marker_default)
    }
    // Captured once, so later initialCamera values never move an existing map; it is read only
    // while the MapView is created.
    val initialCameraState = remember { initialCamera }
    val overlayState = remember { MapOverlayState() }
    // A single MapView is kept across recompositions; AndroidView's factory only returns it.
    val mapView = remember {
        MapView(context).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            // With repetition off, the world is not tiled side by side or above and below.
            setHorizontalMapRepetitionEnabled(false)
            setVerticalMapRepetitionEnabled(false)
            // Zoom is limited to 4..19; cluster clicks clamp their zoom to the same 19.
            setMinZoomLevel(4.0)
            setMaxZoomLevel(19.0)
            // A saved camera is restored; otherwise the map starts at zoom 4 over a fixed default
            // centre.
            if (initialCameraState != null) {
                controller.setZoom(initialCameraState.zoom)
                controller.setCenter(GeoPoint(initialCameraState.latitude, initialCameraState.longitude))
            } else {
                controller.setZoom(4.0)
                controller.setCenter(GeoPoint(55.75, 37.62))
            }
            // Scrolls and zooms call the latest render lambda, so clustering and overlays follow
            // the camera. render is null until the first AndroidView update, and events before
            // then do nothing.
            addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?): Boolean {
                    overlayState.render?.invoke()
                    return false
                }

                override fun onZoom(event: ZoomEvent?): Boolean {
                    overlayState.render?.invoke()
                    return false
                }
            })
        }
    }

    // Forwards resume and pause events to the MapView while the map is in composition, and resumes
    // it once right away.
    DisposableEffect(lifecycle, mapView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        mapView.onResume()
        // The camera is saved while the view still holds its centre and zoom, and only then is the
        // observer removed and the map paused.
        onDispose {
            val center = mapView.mapCenter
            onCameraSave(
                MapCameraState(
                    latitude = center.latitude,
                    longitude = center.longitude,
                    zoom = mapView.zoomLevelDouble,
                ),
            )
            lifecycle.removeObserver(observer)
            // Running marker slides are stopped so their update listeners no longer move overlays
            // after disposal.
            overlayState.positionAnimators.values.forEach { it.cancel() }
            overlayState.positionAnimators.clear()
            mapView.onPause()
        }
    }

    // update runs again whenever the values it reads change. It copies the current inputs into
    // overlayState and replaces render, so scroll and zoom events use the newest state.
    AndroidView(
        factory = { mapView },
        modifier = modifier.fillMaxWidth().fillMaxSize(),
        update = { map ->
            overlayState.markers = markers
            overlayState.icons = markerIcons
            overlayState.fallbackIcon = fallbackIcon
            overlayState.historyTrack = historyTrack
            overlayState.historyHeadIndex = historyHeadIndex
            overlayState.geofences = geofences
            overlayState.onFriendSelected = onFriendSelected
            overlayState.onEventSelected = onEventSelected
            overlayState.onRouteToFriend = onRouteToFriend
            overlayState.render = { renderMapOverlays(context, map, overlayState) }
            overlayState.render?.invoke()
        },
    )

    // Keyed on the request token rather than the request object, so the same token is not applied
    // twice unless the markers or the preview change.
    LaunchedEffect(focusRequest?.token, markers, devicePreview) {
        val request = focusRequest ?: return@LaunchedEffect
        // hasTarget checks whether the map holds anything to focus on for each kind of target.
        val hasTarget = when (val target = request.target) {
            MapFocusTarget.FitAll -> markers.isNotEmpty()
            MapFocusTarget.Me -> markers.any { it.isMe }
            MapFocusTarget.DevicePreview -> devicePreview != null || markers.any { it.isMe }
            is MapFocusTarget.User -> markers.any { it.id == target.userId }
        }
        // For example, User(7) with no marker of id 7 returns without calling onFocusHandled, so
        // the request stays pending until the markers change. DevicePreview skips this check and
        // is tested on the next line instead.
        if (!hasTarget && request.target != MapFocusTarget.DevicePreview) {
            return@LaunchedEffect
        }
        // DevicePreview goes on only when there is a preview or an isMe marker to fall back to.
        if (request.target == MapFocusTarget.DevicePreview && devicePreview == null && markers.none { it.isMe }) {
            return@LaunchedEffect
        }
        // Focus is applied on two consecutive posts, then reported as handled.
        whenLaidOut(mapView) {
            // These posts are not tied to the coroutine, so they still run even if the effect
            // restarts after scheduling them.
            mapView.post {
                applyMapFocus(mapView, markers, request.target, devicePreview)
                mapView.post {
                    applyMapFocus(mapView, markers, request.target, devicePreview)
                    // Called on the main thread after the second application, so the caller clears
                    // the request only after the camera was moved.
                    onFocusHandled()
                }
            }
        }
    }

    // The track is fitted only when a non-empty track first arrives. Later changes to a non-empty
    // track keep the camera where it is, and an empty track resets the flag so the next track is
    // fitted again.
    var historyWasFitted by remember { mutableStateOf(false) }
    LaunchedEffect(historyTrack) {
        if (historyTrack.isEmpty()) {
            historyWasFitted = false
        } else if (!historyWasFitted) {
            historyWasFitted = true
            whenLaidOut(mapView) {
                fitHistoryTrack(mapView, historyTrack)
            }
        }
    }
}

/**
 * Builds the icons one after another on the IO dispatcher and returns them keyed by marker id;
 * with duplicate ids the last marker's icon wins.
 */
private suspend fun loadMarkerIcons(
    context: Context,
    markers: List<MapMarker>,
    sizePx: Int,
): Map<Int, Drawable> = withContext(Dispatchers.IO) {
    markers.associate { marker ->
        marker.id to createAvatarMarkerDrawable(
            context = context,
            avatarUrl = marker.avatarUrl,
            title = marker.title,
            isMe = marker.isMe,
            sizePx = sizePx,
            isEvent = marker.isEvent,
        )
    }
}

/**
 * Ring colour priority is event, then own, then white. The ring is 8% of the size, at least 3 px.
 * At 132 px the ring is 10.56 px and the avatar 132 - 21 = 111 px, drawn at offset 10.56.
 */
private suspend fun createAvatarMarkerDrawable(
    context: Context,
    avatarUrl: String?,
    title: String,
    isMe: Boolean,
    sizePx: Int,
    isEvent: Boolean = false,
): Drawable {
    val ringColor = when {
        isEvent -> 0xFFB45309.toInt()
        isMe -> 0xFF2563EB.toInt()
        else -> Color.WHITE
    }
    val ringPx = (sizePx * 0.08f).coerceAtLeast(3f)
    val avatar = loadCircleAvatarBitmap(
        context = context,
        avatarUrl = avatarUrl,
        title = title,
        sizePx = (sizePx - (ringPx * 2).toInt()),
    )
    val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = ringColor
    paint.style = Paint.Style.FILL
    val cx = sizePx / 2f
    val cy = sizePx / 2f
    val r = sizePx / 2f
    canvas.drawCircle(cx, cy, r, paint)
    canvas.drawBitmap(avatar, ringPx, ringPx, null)

    // The triangular tail runs from 0.78 × size down to a tip at size + 0.18 × size. At 132 px
    // that is y = 102.96 to 155.76.
    val pin = Path().apply {
        val tip = sizePx * 0.18f
        moveTo(cx - tip, sizePx * 0.78f)
        lineTo(cx, sizePx + tip)
        lineTo(cx + tip, sizePx * 0.78f)
        close()
    }
    // The bitmap is 1.22 × size tall (161 px for 132) so the tail fits below the circle.
    // updateMarkerOverlay anchors it at the bottom centre.
    val withTail = Bitmap.createBitmap(sizePx, (sizePx * 1.22f).toInt(), Bitmap.Config.ARGB_8888)
    val pinCanvas = Canvas(withTail)
    pinCanvas.drawBitmap(out, 0f, 0f, null)
    paint.color = ringColor
    pinCanvas.drawPath(pin, paint)

    return BitmapDrawable(context.resources, withTail)
}

/**
 * The edge is clamped to at least 24 px. A blank URL, a failed request or a result with no
 * drawable falls back to an initials disc of the same size.
 */
private suspend fun loadCircleAvatarBitmap(
    context: Context,
    avatarUrl: String?,
    title: String,
    sizePx: Int,
): Bitmap {
    val targetSize = sizePx.coerceAtLeast(24)
    if (avatarUrl.isNullOrBlank()) {
        return createInitialsBitmap(title, targetSize)
    }
    // allowHardware(false) asks Coil for a software bitmap, because a hardware bitmap cannot be
    // drawn onto the software Canvas used below.
    val imageLoader = Coil.imageLoader(context)
    val request = ImageRequest.Builder(context)
        .data(avatarUrl)
        .size(targetSize)
        .allowHardware(false)
        .transformations(CircleCropTransformation())
        .build()
    val result = imageLoader.execute(request)
    val drawable = (result as? SuccessResult)?.drawable
    if (drawable != null) {
        // The result is copied into a bitmap of exactly targetSize, so createAvatarMarkerDrawable
        // can draw it at the ring offset with no scaling.
        val out = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        drawable.setBounds(0, 0, targetSize, targetSize)
        drawable.draw(canvas)
        return out
    }
    return createInitialsBitmap(title, targetSize)
}

/**
 * Draws a filled disc with the title's first non-space character, upper-cased, or "?" when the
 * title is blank.
 */
private fun createInitialsBitmap(title: String, sizePx: Int): Bitmap {
    val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = 0xFFDBEAFE.toInt()
    canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, paint)
    paint.color = 0xFF1E3A8A.toInt()
    paint.textAlign = Paint.Align.CENTER
    paint.textSize = sizePx * 0.42f
    paint.isFakeBoldText = true
    val initial = title.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
    // ascent is negative, so subtracting half of ascent + descent moves the baseline down, and the
    // glyph ends up centred vertically.
    val y = sizePx / 2f - (paint.descent() + paint.ascent()) / 2f
    canvas.drawText(initial, sizePx / 2f, y, paint)
    return out
}

/**
 * Order of work: drop overlays of ids that left, then geofences and history, which are inserted at
 * index 0 so they draw under markers, then clusters or single markers, then one invalidate.
 */
private fun renderMapOverlays(context: Context, view: MapView, state: MapOverlayState) {
    val nextIds = state.markers.map { it.id }.toSet()
    // Removing a stale id also clears its animator and icon cache, so if the id returns it gets a
    // new Marker placed without animation.
    val staleIds = state.markerOverlays.keys.filterNot(nextIds::contains)
    staleIds.forEach { userId ->
        state.positionAnimators.remove(userId)?.cancel()
        state.markerOverlays.remove(userId)?.let(view.overlays::remove)
        state.markerAvatarUrls.remove(userId)
        state.markerIconDrawables.remove(userId)
    }

    renderGeofences(view, state)
    renderHistory(context, view, state)

    // For example, zoom 11.9 clusters and zoom 12.0 does not.
    val clustered = view.zoomLevelDouble < CLUSTER_ZOOM_THRESHOLD
    val individualMarkers = if (clustered) {
        renderClusters(context, view, state)
    } else {
        // At close zoom all cluster bubbles go, and every marker is drawn on its own.
        removeClusterOverlays(view, state)
        state.markers
    }
    renderIndividualMarkers(view, state, individualMarkers)
    view.invalidate()
}

/**
 * Markers absorbed into clusters lose their individual overlays here. When they reappear they
 * count as new and jump into place rather than slide.
 */
private fun renderIndividualMarkers(
    view: MapView,
    state: MapOverlayState,
    markers: List<MapMarker>,
) {
    val activeIds = markers.map { it.id }.toSet()
    // Iterates over a copy, so entries can be removed from markerOverlays during the loop.
    state.markerOverlays.toList().forEach { (userId, _) ->
        if (userId !in activeIds) {
            state.positionAnimators.remove(userId)?.cancel()
            state.markerOverlays.remove(userId)?.let(view.overlays::remove)
            state.markerAvatarUrls.remove(userId)
            state.markerIconDrawables.remove(userId)
        }
    }

    markers.forEach { marker ->
        val isNew = marker.id !in state.markerOverlays
        // A new Marker is created and added on top of the existing overlays only for ids without
        // one.
        val overlay = state.markerOverlays.getOrPut(marker.id) {
            Marker(view).also { created ->
                view.overlays.add(created)
            }
        }
        // Puts the overlay back if it is no longer in view.overlays.
        if (!view.overlays.contains(overlay)) {
            view.overlays.add(overlay)
        }
        // Only markers that already had an overlay animate; a marker's first placement is instant.
        updateMarkerOverlay(
            view = view,
            state = state,
            overlay = overlay,
            marker = marker,
            animateMovement = !isNew,
        )
    }
}

/**
 * Moves one overlay to its marker's target, animating or snapping, and refreshes its text,
 * metadata, icon and click handler.
 */
private fun updateMarkerOverlay(
    view: MapView,
    state: MapOverlayState,
    overlay: Marker,
    marker: MapMarker,
    animateMovement: Boolean,
) {
    val targetPosition = GeoPoint(marker.latitude, marker.longitude)
    val currentPosition = overlay.position
    // A render during a move toward this same target, such as on scroll, leaves that move running.
    val heading = overlay.relatedObject as? FriendMarkerRelatedObject
    // relatedObject holds the target from the previous render, not the current drawn position, so
    // this is true only while a slide toward this exact target runs.
    val movingHere = state.positionAnimators[marker.id] != null &&
        heading?.latitude == marker.latitude && heading.longitude == marker.longitude
    // A new slide starts only for existing overlays whose position differs from the target and
    // that are not already heading there.
    if (animateMovement && currentPosition != null && !movingHere &&
        (currentPosition.latitude != targetPosition.latitude || currentPosition.longitude != targetPosition.longitude)
    ) {
        // Any earlier slide is cancelled, and the new one starts from the current, possibly
        // mid-slide, position, so a changed target continues smoothly.
        state.positionAnimators.remove(marker.id)?.cancel()
        val start = GeoPoint(currentPosition.latitude, currentPosition.longitude)
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = MARKER_ANIMATION_DURATION_MS
            // Linear interpolation: from (10, 20) to (11, 22) at fraction 0.5 the position is
            // (10.5, 21).
            addUpdateListener { animation ->
                val fraction = animation.animatedValue as Float
                overlay.position = GeoPoint(
                    start.latitude + (targetPosition.latitude - start.latitude) * fraction,
                    start.longitude + (targetPosition.longitude - start.longitude) * fraction,
                )
                view.invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // onAnimationEnd also fires on cancel. The identity check removes the entry
                    // only if this animator is still the registered one, so it never removes a
                    // newer animator.
                    if (state.positionAnimators[marker.id] === this@apply) {
                        state.positionAnimators.remove(marker.id)
                    }
                }
            })
        }
        state.positionAnimators[marker.id] = animator
        animator.start()
    } else if (!movingHere) {
        // While a slide toward this target runs, the position is left to the animator.
        overlay.position = targetPosition
    }
    overlay.title = marker.title
    overlay.snippet = marker.snippet
    // Records the target for the movingHere check on the next render and the id for userIdOrNull.
    overlay.relatedObject = FriendMarkerRelatedObject(
        userId = marker.id,
        latitude = marker.latitude,
        longitude = marker.longitude,
        title = marker.title,
        isMe = marker.isMe,
        isEvent = marker.isEvent,
        eventId = marker.eventId,
    )
    // Bottom-centre anchor puts the bottom of the tailed icon bitmap at the coordinate.
    overlay.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
    val markerDrawable = state.icons[marker.id] ?: state.fallbackIcon
    // The icon is set again only when the URL, the drawable instance or the overlay icon changed.
    // Renders on every scroll therefore do not set the same drawable again.
    val needsIconUpdate = state.markerAvatarUrls[marker.id] != marker.avatarUrl ||
        state.markerIconDrawables[marker.id] !== markerDrawable ||
        overlay.icon == null
    if (needsIconUpdate) {
        overlay.icon = markerDrawable
        state.markerAvatarUrls[marker.id] = marker.avatarUrl
        state.markerIconDrawables[marker.id] = markerDrawable
    }
    // The click handler captures this marker's data. Own markers and the device preview get no
    // selection callback, and returning true stops the default click handling.
    overlay.setOnMarkerClickListener { clickedMarker, mapView ->
        mapView.controller.setZoom(16.5)
        mapView.controller.animateTo(clickedMarker.position)
        clickedMarker.showInfoWindow()
        when {
            marker.isEvent -> marker.eventId?.let { state.onEventSelected?.invoke(it) }
            !marker.isMe && marker.id != DEVICE_PREVIEW_MARKER_ID -> state.onFriendSelected?.invoke(marker.id)
        }
        true
    }
}

/**
 * Clears the previous bubbles, groups all markers by grid cell, and returns the markers alone in
 * their cell for individual rendering.
 */
private fun renderClusters(
    context: Context,
    view: MapView,
    state: MapOverlayState,
): List<MapMarker> {
    removeClusterOverlays(view, state)
    // Cell size halves with each zoom step above 4: 0.5° at zoom 4, 0.125° at zoom 6, about
    // 0.0221° at zoom 8.5. The grid is fixed to multiples of the cell size, so two close markers
    // on either side of a cell edge stay apart.
    val cellDeg = 0.5 / 2.0.pow((view.zoomLevelDouble - 4).coerceAtLeast(0.0))
    val groups = state.markers.groupBy { marker ->
        val cellLat = floor(marker.latitude / cellDeg).toInt()
        val cellLon = floor(marker.longitude / cellDeg).toInt()
        cellLat to cellLon
    }

    val individualMarkers = mutableListOf<MapMarker>()
    groups.values.forEach { group ->
        if (group.size == 1) {
            individualMarkers.add(group.single())
            return@forEach
        }
        // The bubble sits at the plain average of its members' coordinates.
        val center = GeoPoint(
            group.map { it.latitude }.average(),
            group.map { it.longitude }.average(),
        )
        val overlay = Marker(view).apply {
            position = center
            title = "${group.size} пользователей"
            snippet = "Увеличьте масштаб, чтобы увидеть участников"
            // The id list makes userIdOrNull return null, so focus lookups never pick a bubble.
            relatedObject = group.map { it.id }
            icon = createClusterDrawable(context, group.size)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            setOnMarkerClickListener { marker, mapView ->
                mapView.controller.setZoom((mapView.zoomLevelDouble + 2.0).coerceAtMost(19.0))
                mapView.controller.animateTo(marker.position)
                true
            }
        }
        view.overlays.add(overlay)
        state.clusterOverlays.add(overlay)
    }
    return individualMarkers
}

/**
 * Removes every bubble from the map and forgets them; renderClusters always starts with this.
 */
private fun removeClusterOverlays(view: MapView, state: MapOverlayState) {
    state.clusterOverlays.forEach { overlay ->
        view.overlays.remove(overlay)
    }
    state.clusterOverlays.clear()
}

/**
 * Rebuilds all geofence polygons, but only when the list differs from the one last rendered.
 */
private fun renderGeofences(view: MapView, state: MapOverlayState) {
    if (state.renderedGeofences == state.geofences) {
        return
    }
    state.geofenceOverlays.forEach { view.overlays.remove(it) }
    state.geofenceOverlays.clear()
    state.geofences.forEach { geofence ->
        val polygon = Polygon(view).apply {
            points = createGeofenceCircle(
                latitude = geofence.latitude,
                longitude = geofence.longitude,
                radiusMeters = geofence.radius_meters,
            )
            title = geofence.name
            fillPaint.color = Color.argb(52, 37, 99, 235)
            outlinePaint.color = Color.argb(180, 37, 99, 235)
            outlinePaint.strokeWidth = 3f
        }
        state.geofenceOverlays.add(polygon)
        // Each polygon is inserted at index 0, so later geofences end up below earlier ones and
        // all of them stay under tracks and markers.
        view.overlays.add(0, polygon)
    }
    state.renderedGeofences = state.geofences
}

/**
 * The polyline is rebuilt only when the track changed and exists only with at least two points.
 * The head marker is rebuilt when the track or the index changed, or when no head overlay exists.
 */
private fun renderHistory(context: Context, view: MapView, state: MapOverlayState) {
    val trackUnchanged = state.renderedHistoryTrack == state.historyTrack
    if (!trackUnchanged) {
        state.historyPolyline?.let(view.overlays::remove)
        state.historyPolyline = state.historyTrack
            .takeIf { it.size >= 2 }
            ?.let { points ->
                Polyline(view).apply {
                    outlinePaint.color = Color.parseColor("#0F766E")
                    outlinePaint.strokeWidth = 10f
                    outlinePaint.isAntiAlias = true
                    setPoints(points.map { GeoPoint(it.latitude, it.longitude) })
                }
            }
            ?.also { view.overlays.add(0, it) }
        state.renderedHistoryTrack = state.historyTrack
    }

    if (trackUnchanged &&
        state.renderedHistoryHeadIndex == state.historyHeadIndex &&
        state.historyHeadOverlay != null
    ) {
        return
    }
    state.historyHeadOverlay?.let(view.overlays::remove)
    // A null index or one outside the track, such as 10 in a 5-point track, leaves no head marker.
    val headPoint = state.historyHeadIndex?.let { index -> state.historyTrack.getOrNull(index) }
    state.historyHeadOverlay = headPoint?.let { point ->
        Marker(view).apply {
            position = GeoPoint(point.latitude, point.longitude)
            title = "Точка истории"
            icon = createHistoryHeadDrawable(context)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        }.also { view.overlays.add(it) }
    }
    state.renderedHistoryHeadIndex = state.historyHeadIndex
}

/**
 * Builds a circle in degrees that is wider in longitude away from the equator. For 500 m at
 * latitude 60 the latitude radius is 500 / 111320 ≈ 0.00449°, and the longitude radius is 500 /
 * 55660 ≈ 0.00898°.
 */
private fun createGeofenceCircle(
    latitude: Double,
    longitude: Double,
    radiusMeters: Int,
): List<GeoPoint> {
    val latRadius = radiusMeters / 111_320.0
    // The lower bound keeps the divisor above zero at latitude ±90.
    val lonRadius = radiusMeters / (111_320.0 * cos(Math.PI * latitude / 180.0)).coerceAtLeast(0.000001)
    return (0 until GEOFENCE_CIRCLE_POINTS).map { index ->
        val angle = (2.0 * Math.PI * index) / GEOFENCE_CIRCLE_POINTS
        GeoPoint(
            latitude + latRadius * sin(angle),
            longitude + lonRadius * cos(angle),
        )
    }
}

/**
 * Fixed 72 px bubble with the member count centred in 26 px bold text; the size does not depend on
 * screen density.
 */
private fun createClusterDrawable(context: Context, count: Int): Drawable {
    val size = 72
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.rgb(37, 99, 235)
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.color = Color.WHITE
    paint.textAlign = Paint.Align.CENTER
    paint.textSize = 26f
    paint.isFakeBoldText = true
    canvas.drawText(
        count.toString(),
        size / 2f,
        size / 2f - (paint.descent() + paint.ascent()) / 2f,
        paint,
    )
    return BitmapDrawable(context.resources, bitmap)
}

/**
 * Fixed 36 px filled disc with a 4 px white stroke circle inset by 3 px, marking the selected
 * history point.
 */
private fun createHistoryHeadDrawable(context: Context): Drawable {
    val size = 36
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#DC2626")
    }
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 4f
    paint.color = Color.WHITE
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3f, paint)
    return BitmapDrawable(context.resources, bitmap)
}

/**
 * Me falls back to fitting all markers when no isMe marker exists. DevicePreview without a preview
 * falls back to the first isMe marker, and does nothing if there is none.
 */
private fun applyMapFocus(
    view: MapView,
    markers: List<MapMarker>,
    target: MapFocusTarget,
    devicePreview: DeviceLocationPreview?,
) {
    when (target) {
        MapFocusTarget.FitAll -> fitAllMarkers(view, markers)
        MapFocusTarget.Me -> {
            val me = markers.firstOrNull { it.isMe }
            if (me != null) {
                focusOnMarker(view, markers, me.id)
            } else {
                fitAllMarkers(view, markers)
            }
        }
        MapFocusTarget.DevicePreview -> {
            if (devicePreview != null) {
                val point = GeoPoint(devicePreview.latitude, devicePreview.longitude)
                view.controller.setZoom(16.5)
                view.controller.animateTo(point)
                // The preview overlay is found by its reserved id, so its info window opens after
                // the move.
                view.overlays.filterIsInstance<Marker>()
                    .firstOrNull { marker -> marker.userIdOrNull() == DEVICE_PREVIEW_MARKER_ID }
                    ?.showInfoWindow()
                view.invalidate()
            } else {
                markers.firstOrNull { it.isMe }?.let { focusOnMarker(view, markers, it.id) }
            }
        }
        is MapFocusTarget.User -> focusOnMarker(view, markers, target.userId)
    }
}

/**
 * Unknown ids return without moving. Otherwise the map zooms to 16.5, centres on the marker and
 * opens the info window of the overlay with that id.
 */
private fun focusOnMarker(view: MapView, markers: List<MapMarker>, userId: Int) {
    val marker = markers.firstOrNull { it.id == userId } ?: return
    val point = GeoPoint(marker.latitude, marker.longitude)
    view.controller.setZoom(16.5)
    view.controller.animateTo(point)
    view.overlays.filterIsInstance<Marker>()
        .firstOrNull { it.userIdOrNull() == userId }
        ?.showInfoWindow()
    view.invalidate()
}

/**
 * Reads the id stored on an overlay: the userId of marker metadata or a bare Int; cluster id lists
 * and anything else give null.
 */
private fun Marker.userIdOrNull(): Int? = when (relatedObject) {
    is FriendMarkerRelatedObject -> (relatedObject as FriendMarkerRelatedObject).userId
    is Int -> relatedObject as Int
    else -> null
}

/**
 * One marker is focused rather than fitted. Each axis is widened to at least 0.01°, then the box
 * is enlarged by 1.35 and zoomed to with animation.
 */
private fun fitAllMarkers(view: MapView, markers: List<MapMarker>) {
    if (markers.isEmpty()) {
        return
    }
    if (markers.size == 1) {
        focusOnMarker(view, markers, markers.first().id)
        return
    }
    var minLat = markers.minOf { it.latitude }
    var maxLat = markers.maxOf { it.latitude }
    var minLon = markers.minOf { it.longitude }
    var maxLon = markers.maxOf { it.longitude }
    val minDelta = 0.01
    // For example, latitudes 55.700 and 55.704 span 0.004, so they become 55.697..55.707 around
    // the midpoint 55.702.
    if (maxLat - minLat < minDelta) {
        val mid = (maxLat + minLat) / 2
        minLat = mid - minDelta / 2
        maxLat = mid + minDelta / 2
    }
    if (maxLon - minLon < minDelta) {
        val mid = (maxLon + minLon) / 2
        minLon = mid - minDelta / 2
        maxLon = mid + minDelta / 2
    }
    val box = BoundingBox(maxLat, maxLon, minLat, minLon)
    view.zoomToBoundingBox(box.increaseByScale(1.35f), true)
    view.invalidate()
}

/**
 * Same fitting as fitAllMarkers, but with 1.25 padding. A single point zooms to 16.5 without
 * opening any info window.
 */
private fun fitHistoryTrack(view: MapView, track: List<LocationHistoryPointDto>) {
    if (track.isEmpty()) {
        return
    }
    if (track.size == 1) {
        view.controller.setZoom(16.5)
        view.controller.animateTo(GeoPoint(track.first().latitude, track.first().longitude))
        return
    }
    var minLat = track.minOf { it.latitude }
    var maxLat = track.maxOf { it.latitude }
    var minLon = track.minOf { it.longitude }
    var maxLon = track.maxOf { it.longitude }
    val minDelta = 0.01
    if (maxLat - minLat < minDelta) {
        val mid = (maxLat + minLat) / 2
        minLat = mid - minDelta / 2
        maxLat = mid + minDelta / 2
    }
    if (maxLon - minLon < minDelta) {
        val mid = (maxLon + minLon) / 2
        minLon = mid - minDelta / 2
        maxLon = mid + minDelta / 2
    }
    val box = BoundingBox(maxLat, maxLon, minLat, minLon)
    view.zoomToBoundingBox(box.increaseByScale(1.25f), true)
}

/**
 * Always posts the action and never runs it inline. An unsized view waits for the first layout
 * with non-zero width and height, then removes its listener so the action runs once.
 */
private fun whenLaidOut(view: MapView, action: () -> Unit) {
    if (view.width > 0 && view.height > 0) {
        view.post(action)
        return
    }
    view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (view.width <= 0 || view.height <= 0) {
                return
            }
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            view.post(action)
        }
    })
}

// Event markers get negative ids so they never collide with user ids.
private fun eventMarkerId(eventId: Int): Int = EVENT_MARKER_BASE - eventId
