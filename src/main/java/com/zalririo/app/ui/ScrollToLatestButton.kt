/*
 * Shows a small floating button that scrolls the list back to index 0, the end away from where
 * older messages are loaded. As an extension on AnimatedVisibilityScope, it can only be placed
 * inside an AnimatedVisibility block, which animates it in and out.
 */
package com.zalririo.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedVisibilityScope.ScrollToLatestButton(
    scope: CoroutineScope,
    listState: LazyListState
) {
    SmallFloatingActionButton(
        onClick = remember(scope, listState) {
            { scope.launch { listState.animateScrollToItem(0) } }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
        elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 4.dp)
    ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "К последним сообщениям") }
}
