/*
 * Asks the view model for older chat messages when scrolling nears the end of the list. Because of
 * distinctUntilChanged, a request is made only when the near-end flag becomes true, not on every
 * scroll frame.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun ChatThreadScrollEffect(listState: LazyListState, viewModel: MainViewModel) {
    LaunchedEffect(listState) {
        // True once the last visible item is within five items of the end of the list
        snapshotFlow {
            val info = listState.layoutInfo
            val lastIndex = info.visibleItemsInfo.lastOrNull()?.index ?: 0
            // With 30 items the threshold is 25. With 5 or fewer items it is 0, so any non-empty
            // short list counts as near the end.
            val threshold = (info.totalItemsCount - 5).coerceAtLeast(0)
            info.totalItemsCount > 0 && lastIndex >= threshold
        }.distinctUntilChanged().collectLatest { needMore ->
            if (needMore) viewModel.loadOlderChatMessages()
        }
    }
}
