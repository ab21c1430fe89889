/*
 * Holds every value one chat message row needs and, when invoked, passes them all to
 * chatMessageRow with the Composer and Int it receives. Each field is read-only and set once at
 * construction, so changing any value, for example isSelected or text, means building a new
 * instance. Callbacks such as onReply, onDelete and onSeek are only stored and passed on; nothing
 * here calls them. reactions is typed List<*>, so its element type is not checked here. Fields are
 * declared in the same order as the arguments in invoke, which makes a mismatch easy to spot when
 * a parameter is added or moved.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.zalririo.app.data.ChatMessageDto
import com.zalririo.app.util.VoicePlaybackController

// Composable content of a single chat message row, bound to its captured state and callbacks.
class ChatMessageRowContent(
    @JvmField val message: ChatMessageDto,
    @JvmField val showSender: Boolean,
    @JvmField val isPlaying: Boolean,
    @JvmField val selectedIndex: Int?,
    @JvmField val reactions: List<*>,
    @JvmField val senderName: String,
    @JvmField val voicePlayback: VoicePlaybackController,
    @JvmField val position: Int,
    @JvmField val onLongPress: () -> Unit,
    @JvmField val text: String,
    @JvmField val isEdited: Boolean,
    @JvmField val onReply: () -> Unit,
    @JvmField val onCopy: () -> Unit,
    @JvmField val onDelete: () -> Unit,
    @JvmField val canDelete: Boolean,
    @JvmField val canEdit: Boolean,
    @JvmField val isRead: Boolean,
    @JvmField val isSending: Boolean,
    @JvmField val isFailed: Boolean,
    @JvmField val isSelected: Boolean,
    @JvmField val onReact: (String) -> Unit,
    @JvmField val onImageClick: (String) -> Unit,
    @JvmField val onLinkClick: (String) -> Unit,
    @JvmField val onVoiceClick: () -> Unit,
    @JvmField val onSeek: (Int) -> Unit,
    @JvmField val onForward: () -> Unit,
    @JvmField val onPin: () -> Unit,
    @JvmField val onCopyText: () -> Unit,
    @JvmField val onRetry: () -> Unit,
    @JvmField val onDismiss: () -> Unit,
    @JvmField val onOpenMap: () -> Unit,
    @JvmField val showTime: Boolean,
    @JvmField val showAvatar: Boolean,
    @JvmField val isGroup: Boolean,
    @JvmField val onAvatarClick: () -> Unit,
    @JvmField val onRename: () -> Unit,
    @JvmField val onMute: () -> Unit,
    @JvmField val isHighlighted: Boolean,
    @JvmField val fileName: String,
    @JvmField val onFileClick: () -> Unit,
    @JvmField val modifier: Modifier,
    @JvmField val paddingStart: Int,
    @JvmField val paddingEnd: Int,
    @JvmField val maxWidth: Int,
    @JvmField val minWidth: Int,
    @JvmField val maxLines: Int,
    @JvmField val colorIndex: Int,
    @JvmField val pageSize: Int
) : (Composer, Int) -> Unit {

    // composer and force come after every field, in that order. force is handed on unchanged, and
    // invoke returns nothing itself, so every effect of a call comes from chatMessageRow.
    override fun invoke(composer: Composer, force: Int) {
        // Arguments are positional, and many share a type (() -> Unit, Boolean, Int).
        // Reordering either list still compiles but silently wires callbacks or flags to the wrong
        // parameter.
        chatMessageRow(
            message, showSender, isPlaying, selectedIndex, reactions, senderName,
            voicePlayback, position, onLongPress, text, isEdited, onReply, onCopy,
            onDelete, canDelete, canEdit, isRead, isSending, isFailed, isSelected,
            onReact, onImageClick, onLinkClick, onVoiceClick, onSeek, onForward,
            onPin, onCopyText, onRetry, onDismiss, onOpenMap, showTime, showAvatar,
            isGroup, onAvatarClick, onRename, onMute, isHighlighted, fileName,
            onFileClick, modifier, paddingStart, paddingEnd, maxWidth, minWidth,
            maxLines, colorIndex, pageSize,
            composer, force
        )
    }
}
