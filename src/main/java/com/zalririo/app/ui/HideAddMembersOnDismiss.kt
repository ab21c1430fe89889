/*
 * Same steps as hideAddMembers: hides the sheet, then clears showAddMembers after hide returns.
 */
package com.zalririo.app.ui

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

private suspend fun hideAddMembersOnDismiss(
    addMembersSheetState: SheetState,
    showAddMembers: MutableState<Boolean>
) {
    addMembersSheetState.hide()
    showAddMembers.value = false
}
