/*
 * Renders a button bound to caller-owned title, selection and loading state, so it re-enables or
 * disables itself as they change.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Top bar action that creates the group once a title and members are chosen.
internal class CreateGroupActions(
    private val viewModel: MainViewModel,
    private val title: MutableState<String>,
    private val selectedIds: MutableState<Set<Int>>,
    private val loading: State<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // State values are read at click time, so the current title and ids are sent.
        val onClick = { viewModel.createGroupChat(title.value.trim(), selectedIds.value.toList()) }
        // A title of only spaces, an empty selection or a running load keeps the button disabled.
        TextButton(
            onClick = onClick,
            enabled = !loading.value && title.value.isNotBlank() && selectedIds.value.isNotEmpty(),
            content = { Text("Создать") },
        )
    }
}
