/*
 * Renders one friends-list entry as a card showing the avatar, name, status, last location time
 * and optional distance, with actions that depend on the friendship's status and direction.
 * FriendCard derives its flags from item.friendship. It keeps two pieces of local state: whether
 * the overflow menu is open and whether the full-size avatar dialog is shown. A long press and the
 * "more" button both open the same menu, and tapping the avatar opens FriendAvatarPreview, which
 * clears that state through its onDismiss callback. Every friendship action is handed to the
 * caller through a callback; the card itself changes no friendship data.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalririo.app.util.GeoFormats
import com.zalririo.app.util.UserStatuses

/**
 * Callers choose which optional actions exist by passing null or a lambda for onSelect, onOpen,
 * onLocate, onDetails and onMessage. The status checks below further restrict most of them.
 * userLat and userLng default to null, which hides the distance.
 */
@Composable
fun FriendCard(
    item: FriendListItem,
    avatarUrl: String?,
    highlighted: Boolean,
    userLat: Double? = null,
    userLng: Double? = null,
    onAccept: () -> Unit,
    onRemove: () -> Unit,
    onSelect: ((Boolean) -> Unit)?,
    onOpen: (() -> Unit)?,
    onLocate: (() -> Unit)?,
    onDetails: (() -> Unit)? = null,
    onMessage: (() -> Unit)? = null,
    selected: Boolean,
) {
    val friendship = item.friendship
    val location = item.location
    // Status is matched against literal strings. Any other value makes both isPending and
    // isAccepted false, so no checkbox, accept button or locate/details/message icons appear, and
    // the remove entry reads "Удалить".
    val isPending = friendship.status == "pending"
    val isIncoming = friendship.is_incoming
    val isAccepted = friendship.status == "accepted"
    // Falls back to username when display_name is empty or only whitespace.
    val displayName = friendship.user.display_name.ifBlank { friendship.user.username }
    val statusLabel = UserStatuses.label(friendship.user.status)
    // A distance needs the friend's location and both user coordinates. If any of the three is
    // null, distanceKm stays null and the distance suffix below is omitted.
    val distanceKm = if (location != null && userLat != null && userLng != null) {
        GeoFormats.distanceKm(userLat, userLng, location.latitude, location.longitude)
    } else {
        null
    }
    val hasAvatar = !avatarUrl.isNullOrBlank()
    val haptics = LocalHapticFeedback.current
    // Both flags are remembered per friendship.id, so a composable slot reused for another
    // friendship starts with the menu and preview closed instead of inheriting them.
    var showMenu by remember(friendship.id) { mutableStateOf(false) }
    var showAvatarPreview by remember(friendship.id) { mutableStateOf(false) }
    // A highlighted card is tinted with primaryContainer; otherwise the default elevated colours
    // apply.
    val containerColors = if (highlighted) {
        CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
    } else {
        CardDefaults.elevatedCardColors()
    }
    // One onRemove callback appears under three labels: declining an incoming request, cancelling
    // an outgoing one, or removing an accepted (or any other) friendship.
    val removeLabel = if (isPending && isIncoming) "Отклонить" else if (isPending) "Отменить" else "Удалить"

    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { },
                onLongClick = {
                    haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    showMenu = true
                },
            ),
        shape = RoundedCornerShape(16.dp),
        colors = containerColors,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The selection checkbox appears only for accepted friendships whose caller supports
            // selection. The checked state is owned by the caller through selected.
            if (isAccepted && onSelect != null) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onSelect(it) },
                )
            }
            // This column and the text column both take weight 1f, so they split the width left
            // after the fixed-size items equally. The avatar tap is enabled only when there is an
            // avatar URL.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = hasAvatar) { showAvatarPreview = true },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (hasAvatar) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "Фото $displayName",
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Used when avatarUrl is null or blank.
                    InitialAvatar(name = displayName, size = 44.dp)
                }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // If UserStatuses.label gives null, the line is rendered as empty text rather than
                // omitted.
                Text(
                    text = statusLabel.orEmpty(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = UserStatuses.color(friendship.user.status),
                )
                if (location != null) {
                    Text(
                        text = buildString {
                            append("Обновлено ")
                            append(GeoFormats.formatTime(location.updated_at))
                            if (distanceKm != null) {
                                append(" · ")
                                // For example, 3.456 km is shown as "3.5 км". format uses the
                                // default locale, so the decimal separator may be a comma.
                                append("%.1f км".format(distanceKm))
                            }
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The accept button appears only for incoming pending requests; an outgoing request
            // can only be cancelled through the menu.
            if (isPending && isIncoming) {
                Button(onClick = onAccept) {
                    Text(text = "Принять")
                }
            }
            // The icons sit in their own Row, so the outer 8.dp spacing does not apply between
            // them.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isAccepted) {
                    if (onLocate != null) {
                        IconButton(onClick = onLocate) {
                            Icon(
                                imageVector = Icons.Default.GpsFixed,
                                contentDescription = "Показать на карте",
                            )
                        }
                    }
                    if (onDetails != null) {
                        IconButton(onClick = onDetails) {
                            Icon(
                                imageVector = Icons.Default.LocationOn,
                                contentDescription = "Подробности",
                            )
                        }
                    }
                    if (onMessage != null) {
                        IconButton(onClick = onMessage) {
                            Icon(
                                imageVector = Icons.Default.Chat,
                                contentDescription = "Сообщение",
                            )
                        }
                    }
                }
                // The "more" button is shown for every status, so the remove entry is always
                // reachable.
                IconButton(onClick = { showMenu = true }) {
                    Icon(
                        imageVector = Icons.Default.MoreVert,
                        contentDescription = "Ещё",
                    )
                }
            }
            // Each menu entry sets showMenu to false before invoking its callback, so the menu is
            // already closed when the caller reacts.
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false },
            ) {
                if (onOpen != null) {
                    DropdownMenuItem(
                        text = { Text(text = "Открыть на карте") },
                        onClick = {
                            showMenu = false
                            onOpen()
                        },
                    )
                }
                // The message entry requires an accepted friendship, matching the condition on the
                // message icon.
                if (isAccepted && onMessage != null) {
                    DropdownMenuItem(
                        text = { Text(text = "Написать сообщение") },
                        onClick = {
                            showMenu = false
                            onMessage()
                        },
                    )
                }
                // The remove entry has no condition and is always listed.
                DropdownMenuItem(
                    text = { Text(text = removeLabel) },
                    onClick = {
                        showMenu = false
                        onRemove()
                    },
                )
            }
        }
    }

    // hasAvatar is checked again because showAvatarPreview is keyed to the friendship id, not the
    // URL. If the URL turns blank while the flag is still true, no dialog is shown.
    if (showAvatarPreview && hasAvatar) {
        FriendAvatarPreview(displayName, avatarUrl) { showAvatarPreview = false }
    }
}

/** A friend's whole photo with the name above it, over a dark backdrop whose tap calls [onDismiss]. */
@Composable
internal fun FriendAvatarPreview(displayName: String, avatarUrl: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Turning off usePlatformDefaultWidth lets the dark backdrop span the full screen width
    // instead of the standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The backdrop is clickable, so a tap anywhere on it closes the preview through onDismiss,
        // as does the dialog's own dismiss request.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .clickable { onDismiss() },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp)
                    .clickable(enabled = false) { },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    modifier = Modifier.padding(bottom = 16.dp),
                )
                // The preview builds an ImageRequest so it can crossfade the photo in as it loads.
                // ContentScale.Fit shows the whole picture, unlike the cropped circle on the card.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(avatarUrl)
                        .crossfade(true)
                        .build(),
                    contentDescription = "Фото $displayName",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
