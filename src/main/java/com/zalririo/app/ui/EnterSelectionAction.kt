/*
 * Callable bound to one message that starts selection mode from it through enterSelection.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto

class EnterSelectionAction(
    private val message: ChatMessageDto,
    private val selectionMode: MutableState<Boolean>,
    private val selectedMessageIds: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // enterSelection takes the mode flag first and the id set second, the reverse of the
        // constructor order.
        enterSelection(selectionMode, selectedMessageIds, message)
    }
}
