/*
 * Lazy-list item content that draws a full-width load-more button, disabled while loading, with
 * composer skip handling and optional tracing. onLoadMore runs on each tap while the button is
 * enabled.
 */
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

private class LoadMoreItemAlt(
    private val loading: Boolean,
    private val onLoadMore: () -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    /**
     * itemScope is not used; only loading and onLoadMore shape the output.
     */
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skip recomposition when nothing has changed.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            // Masking changed with 0x11 gives the skip test: changed = 0x10 gives 0x10 and can
            // skip, while changed = 0x11 gives 0x11 and recomposes.
            composer.skipToGroupEnd()
        } else {
            // The tracing path is taken only when a trace is being recorded.
            if (isTraceInProgress()) {
                traceEventStart(
                    773591162,
                    changed,
                    -1,
                    "com.zalririo.app.ui.ChatMediaGallerySheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreens.kt:3505)",
                )
            }
            // enabled = !loading blocks taps while a load runs, and the label swaps to the loading
            // text at the same time.
            TextButton(
                onClick = onLoadMore,
                modifier = Modifier.fillMaxWidth(),
                enabled = !loading,
            ) { Text(text = if (loading) "Загрузка…" else "Ещё") }
            // Closes the trace section under the same condition that opened it.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
