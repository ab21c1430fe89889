/*
 * Renders one message search result in a lazy list, chosen by its index, and then a divider. The
 * row is given the current query with its outer spaces trimmed, and tapping it passes that hit to
 * the view model.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.MessageSearchHitDto

internal class MessageSearchItemContent(
    private val items: List<MessageSearchHitDto>,
    private val viewModel: MainViewModel,
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val hit = items[i]
        // The query is read from state during composition, so editing it redraws the row with the
        // new text. Outer spaces are trimmed, so "  hi " is passed as "hi".
        val q = query.value.trim()
        MessageSearchHitRow(
            hit = hit,
            query = q,
            onOpen = { viewModel.openMessageSearchHit(hit) }
        )
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
    }
}
