/*
 * Draws a floating add button whose only effect is to set the shared showCreate flag to true.
 */
package com.zalririo.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CreateEventButtonContent(
    private val showCreate: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
            // This only ever sets the flag to true, so whoever holds the state must reset it; taps
            // while it is already true change nothing.
            FloatingActionButton(onClick = { showCreate.value = true }) {
                Icon(imageVector = Icons.Default.Add, contentDescription = "Создать событие")
            }
        }
}
