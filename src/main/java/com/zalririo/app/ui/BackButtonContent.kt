/*
 * Draws a back-arrow icon button that calls the supplied onBack each time it is tapped.
 */
package com.zalririo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButtonContent(
    private val onBack: () -> Unit
) {

    @Composable
    operator fun invoke() {
                    // onBack is passed straight through as onClick, so this class keeps no state
                    // of its own.
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Default.ArrowBack,
                            contentDescription = "Назад"
                        )
                    }
                }
}
