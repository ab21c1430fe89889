/*
 * Callable that sets the shared active video-note id to null, whichever message currently holds
 * it.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState

class ClearActiveVideoNoteAction(
    private val activeVideoNoteMessageId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        setActiveVideoNoteMessageId(activeVideoNoteMessageId, null)
    }
}
