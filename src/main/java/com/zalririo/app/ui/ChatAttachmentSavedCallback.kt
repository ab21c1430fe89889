/*
 * Forwards the captured screen objects, plus the file and its seconds, to chatAttachmentSaved on
 * each call.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalririo.app.data.ChatListItemDto
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Receives a recorded file and its length and hands them on to the chat.
class ChatAttachmentSavedCallback(
    @JvmField val viewModel: MainViewModel,
    @JvmField val context: Context,
    @JvmField val chat: ChatListItemDto,
    @JvmField val scope: CoroutineScope,
    @JvmField val uploadingState: MutableState<Boolean>,
    @JvmField val progressState: MutableState<Int>,
    @JvmField val errorState: MutableState<String?>
) : (File, Int) -> Unit {

    override fun invoke(file: File, seconds: Int) {
        // The three MutableState holders are passed as references, so anything chatAttachmentSaved
        // writes to them is visible to the caller.
        chatAttachmentSaved(
            viewModel, context, chat, scope, uploadingState, progressState,
            errorState, file, seconds
        )
    }
}
