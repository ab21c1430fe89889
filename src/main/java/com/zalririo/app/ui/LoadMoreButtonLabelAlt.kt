/*
 * Row content for a load-more button label that picks the loading text or the "more" text from
 * loading. It reuses earlier output when the changed bits and the composer allow skipping, and
 * traces the group only while tracing is active.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class LoadMoreButtonLabelAlt(
    private val loading: Boolean,
) : (RowScope, Composer, Int) -> Unit {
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
            // Tracing is optional, so both the start and the end of the section are guarded by the
            // same check.
            if (isTraceInProgress()) {
                // This key and label mark this group in the trace and differ from those of other
                // groups.
                traceEventStart(
                    398608503,
                    changed,
                    -1,
                    "com.zalririo.app.ui.ChatMediaGallerySheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreens.kt:3510)",
                )
            }
            // When loading is false the label reads "Ещё"; rowScope is ignored.
            Text(text = if (loading) "Загрузка…" else "Ещё")
            // Ends the section begun above so that trace sections stay balanced.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
