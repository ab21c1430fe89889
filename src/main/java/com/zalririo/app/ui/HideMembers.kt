/*
 * Suspends until the members sheet hides, then sets showMembers to false, so the flag changes only
 * afterward.
 */
package com.zalririo.app.ui

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
internal suspend fun hideMembers(membersSheetState: SheetState, showMembers: MutableState<Boolean>) {
    membersSheetState.hide()
    showMembers.value = false
}
