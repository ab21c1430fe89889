/*
 * Fills a row with a schedule icon, an 8 dp gap and a one-line label holding the count of
 * scheduled messages.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.ScheduledMessageDto

@Composable
internal fun RowScope.ScheduledLabel(scheduledMessages: State<List<ScheduledMessageDto>>) {
    Icon(Icons.Default.Schedule, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // The count is read from the state here, so this label recomposes whenever the state holds a
    // new list.
    Text("Отложенные: ${scheduledMessages.value.size}", maxLines = 1)
}
