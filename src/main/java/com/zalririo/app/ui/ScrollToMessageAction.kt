/*
 * Adapts scrollToMessage to an (Int) -> Unit callback by capturing the scope, the displayed
 * messages, the view model, the context, the list state and the highlight holder, so callers
 * supply only the target message id.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatMessageDto
import kotlinx.coroutines.CoroutineScope

private class ScrollToMessageAction(
    private val scope: CoroutineScope,
    private val displayMessages: List<ChatMessageDto>,
    private val viewModel: MainViewModel,
    private val context: Context,
    private val listState: LazyListState,
    private val highlightedMessageId: MutableState<Int?>,
) : (Int) -> Unit {
    /**
     * displayMessages is the list captured at construction, so a new instance is needed to search
     * newer messages.
     */
    override fun invoke(messageId: Int) {
        scrollToMessage(
            scope = scope,
            displayMessages = displayMessages,
            viewModel = viewModel,
            context = context,
            listState = listState,
            highlightedMessageId = highlightedMessageId,
            messageId = messageId,
        )
    }
}
