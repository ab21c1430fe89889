/*
 * Callable that asks the view model to retry failed media for one message, passing the captured
 * context along.
 */
package com.zalririo.app.ui

import android.content.Context
import com.zalririo.app.data.ChatMessageDto

class RetryFailedChatMediaAction(
    private val viewModel: MainViewModel,
    private val context: Context,
    private val message: ChatMessageDto,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryFailedChatMedia(context, message.id)
    }
}
