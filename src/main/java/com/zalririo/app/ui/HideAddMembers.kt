/*
 * Hides the add-members sheet, then clears showAddMembers only after the hide call returns.
 */
package com.zalririo.app.ui

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

private suspend fun hideAddMembers(
    addMembersSheetState: SheetState,
    showAddMembers: MutableState<Boolean>
) {
    addMembersSheetState.hide()
    showAddMembers.value = false
}
