/*
 * Shows a release-notes dialog over the app's content when there are notes newer than the stored
 * last-seen version code, and marks them as seen once the dialog is closed. WhatsNewHost reads the
 * store when it first composes, works out the pending notes, draws the content and then overlays
 * WhatsNewDialog while that list is non-empty. Closing the dialog saves the current version code
 * and clears the list, which removes the dialog. WhatsNewDialog lays out headings differently for
 * one note than for several, and shows critical notes in the error colour.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalririo.app.util.ReleaseNote
import com.zalririo.app.util.ReleaseNotes
import com.zalririo.app.util.ReleaseNotesStore

@Composable
fun WhatsNewHost(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so this one store instance is kept across recompositions.
    val store = remember { ReleaseNotesStore(context) }

    // Worked out only on first composition, so later writes to the stored code do not refresh this
    // list while the host stays composed.
    var pendingNotes by remember {
        mutableStateOf(ReleaseNotes.notesSince(store.lastSeenVersionCode))
    }

    // The content is drawn first so that the dialog sits above it, and it stays composed while the
    // dialog is open.
    content()

    if (pendingNotes.isNotEmpty()) {
        WhatsNewDialog(
            notes = pendingNotes,
            onDismiss = {
                store.lastSeenVersionCode = ReleaseNotes.currentVersionCode()
                pendingNotes = emptyList()
            },
        )
    }
}

@Composable
private fun WhatsNewDialog(
    notes: List<ReleaseNote>,
    onDismiss: () -> Unit,
) {
    // Tapping outside, pressing back and tapping the button all call onDismiss, so every way of
    // closing the dialog marks the notes as seen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Понятно")
            }
        },
        title = {
            Text(
                text = notes.singleOrNull()?.let { "Что нового в версии ${it.versionName}" }
                    ?: "Что нового",
                style = MaterialTheme.typography.titleLarge,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Each note is a group spaced 16dp from the next, and the whole column scrolls so
                // that long lists still fit.
                notes.forEach { note ->
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // With two notes, one of them critical, each gets a version heading, and
                        // the critical one gets the suffix and the error colour. With a single
                        // note the version is already in the title, so only a critical label is
                        // added.
                        if (notes.size > 1) {
                            Text(
                                text = buildString {
                                    append("Версия ${note.versionName}")
                                    if (note.isCritical) append(" · важное")
                                },
                                style = MaterialTheme.typography.titleMedium,
                                color = if (note.isCritical) {
                                    MaterialTheme.colorScheme.error
                                } else {
                                    MaterialTheme.colorScheme.onSurface
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                        } else if (note.isCritical) {
                            Text(
                                text = "Важное обновление",
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.error,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        note.items.forEach { item ->
                            Text(
                                text = "• $item",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
    )
}
