/*
 * Switches the composer into editing one message when invoked as a () -> Unit callback.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import com.zalririo.app.data.ChatMessageDto

internal class EditMessageAction(
    private val message: ChatMessageDto,
    private val focusRequester: FocusRequester,
    private val editingMessage: MutableState<ChatMessageDto?>,
    private val replyTo: MutableState<ChatMessageDto?>,
    private val draft: MutableState<TextFieldValue>,
) : () -> Unit {
    override fun invoke() {
        editingMessage.value = message
        // Clearing replyTo keeps editing and replying from being active at the same time.
        replyTo.value = null
        // A TextFieldValue built from text alone has selection TextRange.Zero, so the cursor
        // starts at the beginning of the message.
        draft.value = TextFieldValue(message.text)
        // requestFocus throws IllegalStateException if focusRequester is not attached to a
        // composable in the current composition.
        focusRequester.requestFocus()
    }
}
