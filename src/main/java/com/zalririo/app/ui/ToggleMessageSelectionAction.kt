/*
 * Callable bound to one message that flips its selection through toggleMessageSelection.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto

class ToggleMessageSelectionAction(
    private val message: ChatMessageDto,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Passes the id set before the mode flag, and only the message id rather than the whole
        // message.
        toggleMessageSelection(selectedMessageIds, selectionMode, message.id)
    }
}
