/*
 * Callable receiving a list of option ids and submitting them as a poll vote for the captured
 * message.
 */
package com.zalririo.app.ui

import com.zalririo.app.data.ChatMessageDto

class VoteChatPollAction(
    private val viewModel: MainViewModel,
    private val message: ChatMessageDto,
) : (List<Int>) -> Unit {
    override fun invoke(optionIds: List<Int>) {
        viewModel.voteChatPoll(message.id, optionIds)
    }
}
