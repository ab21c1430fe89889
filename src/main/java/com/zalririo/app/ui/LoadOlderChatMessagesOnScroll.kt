/*
 * Runs when the list reaches its top, loading one page per pass and waiting a frame after each one
 * before checking the position again.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameMillis

/** Подгружать старые сообщения, пока последний видимый элемент в пределах пяти от конца списка. */
suspend fun loadOlderChatMessagesOnScroll(viewModel: MainViewModel, listState: LazyListState, atTop: Boolean) {
    if (!atTop) return
    // A false result means nothing was loaded, so no follow-up pages are requested.
    if (!viewModel.loadOlderChatMessagesInternal()) return
    // Lets the list lay out the new items before layoutInfo is read.
    withFrameMillis { }
    while (true) {
        val layout = listState.layoutInfo
        val lastVisible = layout.visibleItemsInfo.lastOrNull()?.index ?: 0
        val totalItems = layout.totalItemsCount
        if (totalItems <= 0) break
        // With 40 items the loop goes on only while the last visible index is 35 or more; below 5
        // items the threshold is 0, so it goes on.
        if (lastVisible < (totalItems - 5).coerceAtLeast(0)) break
        if (!viewModel.loadOlderChatMessagesInternal()) break
        withFrameMillis { }
    }
}
