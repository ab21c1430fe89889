/*
 * Shows a full-width sticker picker and turns a picked code into a send: it closes the panel,
 * raises the sending flag, sends with the current reply id, clears the reply and lowers the flag
 * 350 ms later.
 */
package com.zalririo.app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.ChatMessageDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Панель выбора стикеров; выбранный стикер отправляется ответом на [replyTo], если он задан. */
@Composable
internal fun AnimatedVisibilityScope.ChatStickerPickerContent(
    viewModel: MainViewModel,
    liveChat: ChatListItemDto,
    scope: CoroutineScope,
    stickerPickerOpen: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    replyTo: MutableState<ChatMessageDto?>,
) {
    val onPickSticker =
        remember(viewModel, liveChat, scope) {
            { code: String ->
                stickerPickerOpen.value = false
                sending.value = true
                // The reply id is read here, before the next line clears it, so the sticker still
                // goes out as a reply.
                viewModel.sendChatSticker(liveChat.id, code, replyTo.value?.id)
                replyTo.value = null
                scope.launch {
                    delay(350)
                    sending.value = false
                }
                // Makes the lambda return Unit instead of the Job from launch.
                Unit
            }
        }
    ChatStickerPicker(
        onPick = onPickSticker,
        modifier = Modifier
            .fillMaxWidth()
            .height(280.dp),
    )
}
