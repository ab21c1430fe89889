package com.zalririo.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

private class UiMessageVisuals(val uiMessage: UiMessage) : SnackbarVisuals {
    override val message: String get() = uiMessage.text
    override val actionLabel: String? get() = null
    override val withDismissAction: Boolean get() = false
    override val duration: SnackbarDuration get() = SnackbarDuration.Short
}

/** Shows each message of the view model in [snackbarHostState], one after another. */
@Composable
fun CollectUiMessages(viewModel: MainViewModel, snackbarHostState: SnackbarHostState) {
    LaunchedEffect(viewModel, snackbarHostState) {
        viewModel.uiMessage.collect { snackbarHostState.showSnackbar(UiMessageVisuals(it)) }
    }
}

/** Errors in the error colours, everything else as a plain snackbar. */
@Composable
fun MessageSnackbarHost(snackbarHostState: SnackbarHostState, modifier: Modifier = Modifier) {
    SnackbarHost(snackbarHostState, modifier) { data ->
        val error = (data.visuals as? UiMessageVisuals)?.uiMessage is UiMessage.Error
        Snackbar(
            snackbarData = data,
            containerColor = if (error) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.inverseSurface,
            contentColor = if (error) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.inverseOnSurface,
        )
    }
}
