/*
 * Row content for a load-more button label that shows the loading text while loading is true and
 * the "more" text otherwise. It wraps the text in composer skip handling and optional tracing.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class LoadMoreButtonLabel(
    private val loading: Boolean,
) : (RowScope, Composer, Int) -> Unit {
    /**
     * The changed bitmask together with composer.skipping decides whether the earlier output is
     * reused or the Text is emitted again.
     */
    override fun invoke(
        rowScope: RowScope,
        composer: Composer,
        changed: Int,
    ) {
        // Skip recomposition when nothing has changed.
        if ((changed and 0x11) == 0x10 && composer.skipping) {
            // Reuses the earlier output when changed reports unchanged inputs and the composer
            // allows skipping.
            composer.skipToGroupEnd()
        } else {
            // Trace calls run only while a trace is being recorded, so normal composition pays
            // only for this check.
            if (isTraceInProgress()) {
                // The numeric key and the text label identify this group in trace output.
                traceEventStart(
                    1743512085,
                    changed,
                    -1,
                    "com.zalririo.app.ui.ChatMediaGallerySheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreens.kt:3467)",
                )
            }
            // The text depends only on loading, so a change in loading is what changes the label;
            // rowScope is not used.
            Text(
                text = if (loading) "Загрузка…" else "Ещё",
            )
            // Closes the trace section opened above and must stay paired with traceEventStart
            // under the same check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
