/*
 * Builds the chat thread's top app bar and picks one of two TopAppBar variants each time it
 * composes. When selectionMode is true, the bar gets a selection title, a navigation icon and
 * actions. Those actions receive the selected messages, the forward and delete flags, and the
 * forwardingIds and pendingDeleteIds holders. Otherwise it shows the chat subtitle, a back button
 * and the chat actions. The MutableState holders are handed to those children by reference, so any
 * write they make reaches the caller and recomposes this bar.
 */
package com.zalririo.app.ui

import android.content.Context
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.zalririo.app.data.ChatListItemDto
import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.data.UserDto

/**
 * Constructor values are fixed for each instance. Plain values such as canForwardSelected,
 * selectedMessages and chatMuted stay as given, while MutableState fields are read at composition
 * time. The caller must build a new slot when the plain values change.
 */
internal class ChatThreadTopBarSlot(
    private val selectionMode: MutableState<Boolean>,
    private val selectedMessageIds: MutableState<Set<Int>>,
    private val canForwardSelected: Boolean,
    private val selectedMessages: List<ChatMessageDto>,
    private val canDeleteSelected: Boolean,
    private val context: Context,
    private val forwardingIds: MutableState<List<Int>?>,
    private val pendingDeleteIds: MutableState<List<Int>?>,
    private val liveChat: ChatListItemDto,
    private val keyboardController: SoftwareKeyboardController?,
    private val emojiPickerOpen: MutableState<Boolean>,
    private val showMembers: MutableState<Boolean>,
    private val peerActivityLabel: String?,
    private val liveMembers: List<UserDto>,
    private val peerLastSeen: String?,
    private val onBack: () -> Unit,
    private val viewModel: MainViewModel,
    private val chatMuted: Boolean,
    private val showChatMedia: MutableState<Boolean>,
) {
    /**
     * TopAppBar is marked experimental in Material3, hence the opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Reading selectionMode.value here subscribes this composable, so flipping it swaps the
        // whole bar on the next recomposition.
        if (selectionMode.value) {
            TopAppBar(
                title = { SelectionTitle(selectedMessageIds = selectedMessageIds) },
                navigationIcon = {
                    SelectionNavigationIcon(
                        selectionMode = selectionMode,
                        selectedMessageIds = selectedMessageIds,
                    )
                },
                actions = {
                    SelectionActions(
                        canForwardSelected = canForwardSelected,
                        selectedMessages = selectedMessages,
                        canDeleteSelected = canDeleteSelected,
                        context = context,
                        forwardingIds = forwardingIds,
                        pendingDeleteIds = pendingDeleteIds,
                    )
                },
            )
            // The early return stops the regular bar from also being emitted in selection mode.
            return
        }
        TopAppBar(
            title = {
                ChatThreadSubtitle(
                    liveChat = liveChat,
                    keyboardController = keyboardController,
                    emojiPickerOpen = emojiPickerOpen,
                    showMembers = showMembers,
                    peerActivityLabel = peerActivityLabel,
                    liveMembers = liveMembers,
                    peerLastSeen = peerLastSeen,
                )
            },
            navigationIcon = {
                ChatBackButton(onBack = onBack)
            },
            actions = {
                ChatTopBarActions(
                    liveChat = liveChat,
                    keyboardController = keyboardController,
                    viewModel = viewModel,
                    chatMuted = chatMuted,
                    context = context,
                    emojiPickerOpen = emojiPickerOpen,
                    showChatMedia = showChatMedia,
                )
            },
        )
    }
}
