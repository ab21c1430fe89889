/*
 * Draws one friend as a row with a checkbox and two lines of names. The selection is a set of user
 * ids shared with the caller. Clicking the row or the checkbox writes a new set into that state,
 * which recomposes the rows. While loading is true, both inputs are disabled.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Selectable friend row in the create-group list.
internal class FriendListItemContent(
    private val items: List<FriendListItem>,
    private val selectedIds: MutableState<Set<Int>>,
    private val loading: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val user = item.friendship.user
        // The check mark follows the user's id rather than the list index, so it stays correct if
        // items move.
        val checked = user.id in selectedIds.value
        // The row handler gets the checked value read in this composition and flips it. Each
        // recomposition builds a fresh handler.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier.fillMaxWidth()
                    .clickable(
                        enabled = !loading.value,
                        onClick = UserRowClickAction(checked, user, selectedIds),
                    )
                    .padding(vertical = 4.dp),
        ) {
            // The checkbox handler uses the new value Compose passes instead. True adds the id and
            // false removes it.
            Checkbox(
                checked = checked,
                onCheckedChange = UserCheckboxChange(user, selectedIds),
                enabled = !loading.value,
            )
            Column {
                // Falls back to the username when the display name is empty or only whitespace.
                Text(user.display_name.ifBlank { user.username })
                Text(
                    "@${user.username}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
