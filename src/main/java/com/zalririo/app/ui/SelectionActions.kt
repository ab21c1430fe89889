/*
 * Shows a row with forward and delete actions for the currently selected messages. Neither button
 * forwards or deletes anything itself. Each writes the selected message ids into a state holder
 * owned by the caller, which reacts to that change. When deletion is not allowed, a toast explains
 * why instead of writing ids.
 */
package com.zalririo.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.ChatMessageDto

@Composable
internal fun SelectionActions(
    canForwardSelected: Boolean,
    selectedMessages: List<ChatMessageDto>,
    canDeleteSelected: Boolean,
    context: Context,
    forwardingIds: MutableState<List<Int>?>,
    pendingDeleteIds: MutableState<List<Int>?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            onClick = remember(canForwardSelected, selectedMessages) { {
                // Ids keep the order of selectedMessages. An empty selection writes an empty list,
                // not null.
                if (canForwardSelected) forwardingIds.value = selectedMessages.map { it.id }
            } },
            enabled = canForwardSelected
        ) { Text("Переслать") }
        // Enabled for any non-empty selection, not only when deletion is allowed. This lets the
        // user tap it and see the toast saying only their own messages can be deleted.
        TextButton(
            onClick = remember(canDeleteSelected, selectedMessages, context) { {
                if (canDeleteSelected) pendingDeleteIds.value = selectedMessages.map { it.id }
                else Toast.makeText(context, "Удалять можно только свои сообщения", Toast.LENGTH_SHORT).show()
            } },
            enabled = selectedMessages.isNotEmpty()
        ) {
            // No content description, because the Text next to it already labels the button.
            Icon(
                Icons.Default.Delete,
                contentDescription = null,
                tint = if (canDeleteSelected) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
            )
            Spacer(Modifier.width(8.dp))
            Text("Удалить")
        }
    }
}
