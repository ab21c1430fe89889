/*
 * Draws the about card: a centred title, the app name, a version line and a short description,
 * then three full-width outlined buttons. One button only sets the shared showNotes flag to true,
 * so showing the change notes and resetting the flag is left to the holder of that state. The
 * other two pass fixed addresses to the injected UriHandler. Besides these two references the
 * class holds nothing.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class SettingsTabNoteCard(
    private val uriHandler: UriHandler,
    private val showNotes: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The Column centres each child, but the full-width buttons fill the row, so the centring
        // is visible only on the texts.
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("О нас", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(12.dp))
            Text("ZalriRio", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(4.dp))
            // The version text is a literal here and is not read from the build.
            Text("Версия 0.8.0", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            // The Column centres only the text block, so without TextAlign.Center the wrapped
            // lines of this description would align to the start.
            Text(
                "Делитесь местоположением с друзьями и переписывайтесь в чатах.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            // This button only ever sets the flag to true, and nothing in this card clears it.
            OutlinedButton(onClick = { showNotes.value = true }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Text("Все изменения")
            }
            Spacer(Modifier.height(8.dp))
            // Each link button hands a fixed address string to the UriHandler, and opening it is
            // left to the platform.
            OutlinedButton(onClick = { uriHandler.openUri("https://app.example") }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Text("Сайт ZalriRio")
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = { uriHandler.openUri("https://app.example/policy") }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                Text("Политика конфиденциальности")
            }
        }
    }
}
