/*
 * Renders one scheduled message as a lazy list row, chosen by its index in items. The row shows
 * the formatted send time above the message text, with a text button on the right and an inset
 * divider below. Pressing the button passes the message id to onCancel. The single loading flag
 * enables or disables the button on every row built from this instance.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.ScheduledMessageDto
import com.zalririo.app.util.DateTimeFormats

internal class ScheduledMessageItemContent(
    private val items: List<ScheduledMessageDto>,
    private val onCancel: (Int) -> Unit,
    private val loading: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val m = items[i]
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With weight(1f) the text column takes the width left over after the button, so long
            // text wraps or is cut and the button stays on the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = DateTimeFormats.formatScheduledAt(m.send_at),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(4.dp))
                // Text longer than three lines ends in an ellipsis, which keeps each row's height
                // bounded.
                Text(
                    text = m.text,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // While loading is true the button ignores presses, and onCancel is not called.
            TextButton(
                enabled = !loading,
                onClick = { onCancel(m.id) }
            ) {
                Text("Отменить")
            }
        }
        // The divider starts 20dp in, matching the row's horizontal padding, so it lines up with
        // the text.
        HorizontalDivider(Modifier.padding(start = 20.dp))
    }
}
