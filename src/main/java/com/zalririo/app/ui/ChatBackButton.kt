/*
 * Draws an icon-only back button with the auto-mirrored arrow, and calls onBack when tapped.
 */
package com.zalririo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ChatBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The auto-mirrored icon flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
}
