package com.zalririo.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of the create-group top bar.
internal class BackIconContent(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // A click goes straight to onBack; nothing here blocks or delays it.
        IconButton(
            onClick = onBack,
            content = backIcon,
        )
    }
}
