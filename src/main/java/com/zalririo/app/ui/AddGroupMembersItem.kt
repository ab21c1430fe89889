/*
 * Renders one selectable row of a friend list for adding group members. The friendship at index
 * supplies the user, and tapping either the row or the checkbox adds that user's id to the shared
 * selectedIds set or removes it. Each change assigns a new set to the MutableState instead of
 * editing the old one, so the change is observed. While loading is true, both the row click and
 * the checkbox are disabled.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalririo.app.util.DateTimeFormats

@Composable
internal fun LazyItemScope.AddGroupMembersItem(
    index: Int,
    items: List<FriendListItem>,
    loading: Boolean,
    selectedIds: MutableState<Set<Int>>,
    avatarUrl: (String?) -> String?,
) {
    val fs = items[index].friendship
    val user = fs.user
    // Falls back to username when display_name is empty or only whitespace, so a display name of "
    // " shows the username instead.
    val name = user.display_name.takeIf { it.isNotBlank() } ?: user.username
    val checked = user.id in selectedIds.value
    val isOnline = DateTimeFormats.isOnline(user.last_seen_at)

    // The key includes checked because the lambda uses the captured checked value; after each
    // toggle it is rebuilt, so the next tap flips the other way.
    val onMemberClick = remember(checked, user) {
        {
            selectedIds.value =
                if (checked) {
                    selectedIds.value - user.id
                } else {
                    selectedIds.value + user.id
                }
        }
    }
    // Ignores the Boolean from the checkbox and reads selectedIds when clicked, so only user is
    // needed as a key.
    val onToggle =
        remember(user) {
            { _: Boolean ->
                selectedIds.value =
                    if (user.id in selectedIds.value) {
                        selectedIds.value - user.id
                    } else {
                        selectedIds.value + user.id
                    }
            }
        }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !loading, onClick = onMemberClick)
                .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onToggle,
            enabled = !loading,
        )
        UserAvatar(
            username = name,
            avatarUrl = avatarUrl(user.avatar_url),
            size = 40.dp,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left after the checkbox, avatar and spacer,
        // so long names are cut off with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                name,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                DateTimeFormats.formatLastSeen(user.last_seen_at),
                color =
                    if (isOnline) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
