/*
 * Holds a full set of map arguments so that a caller with only a Composer and an Int can rerun
 * friendsMapRestartBody with the same inputs. Each invoke passes every stored value unchanged, in
 * declaration order, followed by the supplied composer and int.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.zalririo.app.data.LocationDto

/**
 * All properties are read-only, so each rerun sees the values captured when this object was built.
 */
class FriendsMapRestart(
    val friends: List<FriendDto>,
    val location: LocationDto?,
    val preview: DeviceLocationPreview?,
    val devices: List<SharedDeviceLocationDto>,
    val focusRequest: MapFocusRequest?,
    val onFocusDone: () -> Unit,
    val cameraState: MapCameraState?,
    val onSelect: (LatLng?) -> Unit,
    val onFriendClick: (FriendDto) -> Unit,
    val modifier: Modifier,
    val selectedIds: List<String>,
    val visibleIds: List<String>,
    val selected: Int?,
    val content: (MapMarker, Float, Offset?, Boolean) -> Unit,
    val onMarkerClick: (FriendDto) -> Unit,
    val onSettled: (MapCameraState?) -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
) : (Composer?, Int) -> Unit {
    override fun invoke(composer: Composer?, force: Int) {
        // The three changed values are fixed at construction; only composer and force can differ
        // between calls.
        friendsMapRestartBody(
            friends,
            location,
            preview,
            devices,
            focusRequest,
            onFocusDone,
            cameraState,
            onSelect,
            onFriendClick,
            modifier,
            selectedIds,
            visibleIds,
            selected,
            content,
            onMarkerClick,
            onSettled,
            changed,
            changed1,
            changed2,
            composer,
            force
        )
    }


}
