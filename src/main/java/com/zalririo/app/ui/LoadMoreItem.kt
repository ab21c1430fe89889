package com.zalririo.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

/**
 * Full-width load-more button used as a lazy list item.
 */
private class LoadMoreItem(
    private val loading: Boolean,
    private val onLoadMore: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        i: Int,
    ) {
        // Skip recomposition when nothing has changed.
        if ((i and 0x11) == 0x10 && composer.skipping) {
            // Unchanged inputs with skipping allowed reuse the earlier button without rebuilding
            // it.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1404309352,
                    i,
                    -1,
                    "com.zalririo.app.ui.ChatMediaGallerySheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreens.kt:3462)",
                )
            }
            // The button is disabled while loading, so onLoadMore cannot be triggered again until
            // loading becomes false.
            TextButton(
                onClick = onLoadMore,
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
            ) {
                Text(
                    text = if (loading) "Загрузка…" else "Ещё",
                )
            }
            // Ends the trace section opened above under the same condition.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
