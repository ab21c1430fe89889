/*
 * Renders one friends-list card for a given index of a lazy list and passes most card actions to
 * MainViewModel. FriendItemContent holds the list and observable state (selected friend, own
 * location, loading flag) and reads it during composition. It then works out per-item values such
 * as distance, display name and the removal label, and hands them to FriendCardColumnContent,
 * which draws the card body. The avatar-preview and remove-action flags are remembered per
 * friendship id. openOtherLocation passes the friend's coordinates and name to MapRouteUtils to
 * start a route.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.LocationDto
import com.zalririo.app.util.GeoFormats
import com.zalririo.app.util.MapRouteUtils
import com.zalririo.app.util.UserStatuses

// Item content of the friends list.
internal class FriendItemContent(
    private val items: List<FriendListItem>,
    private val viewModel: MainViewModel,
    private val selectedFriendId: androidx.compose.runtime.State<Int?>,
    private val myLocation: androidx.compose.runtime.State<LocationDto?>,
    private val context: Context,
    private val loading: androidx.compose.runtime.State<Boolean>
) {
    // Draws one friend card and wires its actions.
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // index must lie within items, otherwise items[index] throws, so the lazy list has to be
        // built from this same list.
        val member = items[index]
        val avatarUrl = viewModel.avatarUrl(member.friendship.user.avatar_url)
        // Reading selectedFriendId.value here makes the card recompose when the selection changes;
        // with a null selection no card matches and none is highlighted.
        val isSelected = selectedFriendId.value == member.friendship.user.id
        val friendship = member.friendship
        val location = member.location
        val mine = myLocation.value
        // distanceKm stays null when either the friend's or the user's own location is missing,
        // and that null is passed on to the card as is.
        val distanceKm = if (location != null && mine != null) {
            GeoFormats.distanceKm(mine.latitude, mine.longitude, location.latitude, location.longitude)
        } else null
        // Statuses are compared as raw strings, so a status that is neither "pending" nor
        // "accepted" gets no chat action and the plain "Удалить" removal label.
        val isPending = friendship.status == "pending"
        // An empty or whitespace-only display name falls back to the username; openOtherLocation
        // applies the same rule, so the route label matches the card title.
        val displayName = friendship.user.display_name.ifBlank { friendship.user.username }
        // Keyed on friendship.id, so if this slot later shows a different friendship, both flags
        // start again at false instead of carrying over.
        val showAvatarPreview = remember(friendship.id) { mutableStateOf(false) }
        val showRemoveAction = remember(friendship.id) { mutableStateOf(false) }
        // A long press offers removal, as in the cards' remove confirmation row.
        ElevatedCard(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                .combinedClickable(onClick = {}, onLongClick = { showRemoveAction.value = true }),
            colors = if (isSelected) {
                // Only the selected friend's card gets the primaryContainer background; every
                // other card keeps the default elevated colors.
                CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            } else CardDefaults.elevatedCardColors(),
        ) {
            // onOpenRoute is null without a location and onOpenChat is null unless accepted. The
            // removal label is "Отклонить" for an incoming pending request, "Отменить" for an
            // outgoing pending one, and "Удалить" otherwise.
            with(
                FriendCardColumnContent(
                    isAccepted = friendship.status == "accepted",
                    onShareLocationChange = { viewModel.updateFriendSharing(member, it) },
                    hasAvatar = !avatarUrl.isNullOrBlank(),
                    showAvatarPreview = showAvatarPreview,
                    displayName = displayName,
                    avatarUrl = avatarUrl,
                    onToggleFavorite = { viewModel.toggleFavorite(member) },
                    loading = loading.value,
                    isPending = isPending,
                    isIncoming = friendship.is_incoming,
                    onAccept = { viewModel.acceptFriend(member) },
                    friendship = friendship,
                    statusLabel = UserStatuses.label(friendship.user.status),
                    location = location,
                    distanceKm = distanceKm,
                    onShowOnMap = { viewModel.selectFriend(member) },
                    onOpenRoute = location?.let { { openOtherLocation(context, it, member) } },
                    onOpenChat = if (friendship.status == "accepted") {
                        { viewModel.openFriendChat(member) }
                    } else null,
                    showRemoveAction = showRemoveAction,
                    onRemove = { viewModel.removeFriend(member) },
                    removeLabel = if (isPending && friendship.is_incoming) "Отклонить" else if (isPending) "Отменить" else "Удалить",
                ),
            ) { invoke() }
        }
        // The preview is drawn outside the card, and the URL is checked again, so a URL that
        // became blank after the flag was set shows nothing.
        if (showAvatarPreview.value && !avatarUrl.isNullOrBlank()) {
            // The dismiss callback clears the flag, which removes the preview on the next
            // recomposition.
            FriendAvatarPreview(displayName, avatarUrl) { showAvatarPreview.value = false }
        }
    }
}

/** Opens the route to a friend's last location in a maps app. */
internal fun openOtherLocation(context: Context, location: LocationDto, member: FriendListItem) {
    // The name is worked out again here from the member rather than passed in, using the same
    // blank-to-username fallback as the card.
    MapRouteUtils.openRouteTo(
        context,
        location.latitude,
        location.longitude,
        member.friendship.user.display_name.ifBlank { member.friendship.user.username },
    )
}
