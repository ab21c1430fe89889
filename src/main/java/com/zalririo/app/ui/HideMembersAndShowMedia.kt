/*
 * Hides the members sheet, clears showMembers, then sets showChatMedia to true, so the media flag
 * changes only after the hide finishes.
 */
package com.zalririo.app.ui

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal suspend fun hideMembersAndShowMedia(
    membersSheetState: SheetState,
    showMembers: MutableState<Boolean>,
    showChatMedia: MutableState<Boolean>
) {
    membersSheetState.hide()
    showMembers.value = false
    showChatMedia.value = true
}
