/*
 * Draws a photo upload status block: a caption and a full-width linear progress bar, padded 16 dp
 * horizontally and 8 dp vertically, followed by a divider across the whole width.
 */
package com.zalririo.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AnimatedVisibilityScope.MediaUploadProgress(mediaUploadProgress: State<Float?>) {
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Отправка фото…", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // A null progress shows as an empty bar (0f); the value is read inside the lambda, so
            // the indicator, not this composable's body, reads the state on each change.
            LinearProgressIndicator(progress = { mediaUploadProgress.value ?: 0f }, modifier = Modifier.fillMaxWidth())
        }
        HorizontalDivider()
    }
}
