/*
 * Draws the given playback speed as bold white label text inside a Row, with the string coming
 * from formatVideoNoteSpeed.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

private class VideoNoteSpeedLabel(private val playbackSpeed: Float) {
    /**
     * Declared as a RowScope extension, so it can only be called from within a Row's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = formatVideoNoteSpeed(playbackSpeed),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
