/*
 * On dispose, saves the chat's current draft, reports the chat activity as "none", then leaves the
 * chat thread.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class ChatDraftDisposableEffect(
    private val viewModel: MainViewModel,
    private val chat: com.zalririo.app.data.ChatListItemDto,
    private val draftText: State<String>
) : DisposableEffectResult {
    override fun dispose() {
        // The draft is read from the State only now, so the last typed text is saved.
        viewModel.saveChatDraft(chat.id, draftText.value)
        viewModel.reportChatActivity(chat.id, "none")
        viewModel.leaveChatThread(chat.id)
    }
}
