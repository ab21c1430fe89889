/*
 * Builds the inner layout of one friend card in Compose. A top row holds the avatar, the names and
 * a status area chosen from the friendship state, plus favorite and accept controls. Below it come
 * an optional location-sharing switch and a bottom action row. All data and callbacks come in
 * through the constructor. The only state is two MutableState flags shared with the caller: the
 * avatar tap sets showAvatarPreview to true, and the remove and cancel buttons set
 * showRemoveAction back to false. Every interactive control is disabled while loading is true.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.FriendshipDto
import com.zalririo.app.data.LocationDto
import com.zalririo.app.util.DateTimeFormats
import com.zalririo.app.util.GeoFormats

/**
 * A nullable callback acts as a visibility switch: when it is null its control is not composed at
 * all, rather than shown disabled. The non-null onAccept and onRemove are still gated by
 * isPending/isIncoming and showRemoveAction.
 */
internal class FriendCardColumnContent(
    private val isAccepted: Boolean,
    private val onShareLocationChange: ((Boolean) -> Unit)?,
    private val hasAvatar: Boolean,
    private val showAvatarPreview: MutableState<Boolean>,
    private val displayName: String,
    private val avatarUrl: String?,
    private val onToggleFavorite: (() -> Unit)?,
    private val loading: Boolean,
    private val isPending: Boolean,
    private val isIncoming: Boolean,
    private val onAccept: () -> Unit,
    private val friendship: FriendshipDto,
    private val statusLabel: String?,
    private val location: LocationDto?,
    private val distanceKm: Double?,
    private val onShowOnMap: (() -> Unit)?,
    private val onOpenRoute: (() -> Unit)?,
    private val onOpenChat: (() -> Unit)?,
    private val showRemoveAction: MutableState<Boolean>,
    private val onRemove: () -> Unit,
    private val removeLabel: String
) {
    @Composable
    fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                // With clickable enabled bound to hasAvatar, a card without an avatar ignores
                // taps, so showAvatarPreview is never set from here.
                UserAvatar(
                    username = displayName,
                    avatarUrl = avatarUrl,
                    modifier = Modifier.clickable(enabled = hasAvatar) {
                        showAvatarPreview.value = true
                    },
                    size = 44.dp,
                )
                Spacer(modifier = Modifier.size(12.dp))
                // weight(1f) gives this text column all the remaining row width, which pushes the
                // favorite and accept buttons to the trailing edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(displayName, style = MaterialTheme.typography.titleSmall)
                    // The handle comes from friendship.user.username, so it can differ from
                    // displayName shown above it.
                    Text(
                        "@${friendship.user.username}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (statusLabel != null) {
                        Text(
                            statusLabel,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    // Branches are tested top to bottom, so the pending cases win over location.
                    // For example, isPending true, isIncoming false and a non-null location shows
                    // only the "request sent" text, never coordinates.
                    when {
                        isPending && isIncoming -> Text(
                            "Хочет добавить вас в друзья",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        isPending -> Text(
                            "Заявка отправлена — ожидает подтверждения",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Reached only for non-pending friendships that have a location. It shows
                        // the formatted coordinates, then the update time, then the optional
                        // distance line and the map and route buttons.
                        location != null -> {
                            Text(
                                GeoFormats.formatCoordinates(location.latitude, location.longitude),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                "Обновлено: ${DateTimeFormats.formatUpdatedAt(location.updated_at)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // distanceKm is supplied by the caller; when it is null the distance
                            // and ETA line is simply omitted.
                            if (distanceKm != null) {
                                Text(
                                    GeoFormats.formatDistanceAndEta(distanceKm),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            }
                            // The map and route buttons use zero content padding so their text
                            // lines up with the text lines above them.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                            if (onShowOnMap != null) {
                                TextButton(
                                    onClick = onShowOnMap,
                                        enabled = !loading,
                                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                                ) {
                                    Text("Показать на карте")
                                } 
                            }
                            if (onOpenRoute != null) {
                                TextButton(
                                    onClick = onOpenRoute,
                                    enabled = !loading,
                                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                                ) {
                                    Text("Проложить маршрут")
                                }
                            }
                        }}
                        else -> Text(
                            if (!friendship.they_share_location) {
                                "Друг скрыл от вас свою локацию"
                            } else {
                                "Локация ещё не отправлена"
                            },
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Favorite toggling is offered only for accepted friendships with a callback.
                // FavoriteIcon receives the whole friendship to render the icon.
                if (isAccepted && onToggleFavorite != null) {
                    IconButton(
                        onClick = onToggleFavorite,
                        enabled = !loading,
                    ) {
                        FavoriteIcon(friendship)
                    }
                }
                // This matches the first branch of the when above, so the "wants to add you" text
                // and the accept button always appear together.
                if (isPending && isIncoming) {
                    Spacer(modifier = Modifier.size(8.dp))
                    Button(
                        onClick = onAccept,
                        enabled = !loading,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Text("Принять")
                    }
                }
            }
            // The switch is controlled: checked comes from friendship.i_share_location and a
            // toggle only calls onShareLocationChange. It shows the new position only after the
            // caller recomposes with an updated friendship.
            if (isAccepted && onShareLocationChange != null) {
                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Показывать мою локацию",
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 12.dp),
                    )
                    Switch(
                        checked = friendship.i_share_location,
                        onCheckedChange = onShareLocationChange,
                        enabled = !loading,
                    )
                }
            }
            // This row is always composed, even when neither the chat button nor the remove
            // confirmation is present.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onOpenChat != null) {
                    TextButton(
                        onClick = onOpenChat,
                        enabled = !loading,
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                    ) {
                        Text("Написать")
                    }
                }
                // The weighted spacer pushes the remove and cancel buttons to the far end whether
                // or not the chat button is shown.
                Spacer(modifier = Modifier.weight(1f))
                // The caller sets showRemoveAction to true; while it stays true, this pair of
                // buttons acts as a confirmation step for removal.
                if (showRemoveAction.value) {
                    // The flag is cleared before onRemove runs, so the confirmation buttons are
                    // gone on the next recomposition whatever onRemove then does.
                    TextButton(
                        onClick = {
                            showRemoveAction.value = false
                            onRemove()
                        },
                        enabled = !loading,
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                    ) {
                        Text(removeLabel)
                    }
                    // Cancel only clears the flag and leaves the friendship untouched.
                    TextButton(
                        onClick = { showRemoveAction.value = false },
                        enabled = !loading,
                        contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                    ) {
                        Text("Отмена")
                    }
                }
            }
        }
    }
}
