package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.UserDto

// Flips the user's membership in the selected ids, based on the current checked state.
internal class AddGroupMembersToggle(
    private val checked: Boolean,
    private val user: UserDto,
    private val selectedIdsDelegate: MutableState<Set<Int>>
) : () -> Unit {

    /**
     * checked is the state before the tap: true removes user.id, false adds it. Repeating an add
     * or remove leaves the set unchanged.
     */
    override fun invoke() {
        setSelectedIds(
            selectedIdsDelegate,
            if (checked) getSelectedIds(selectedIdsDelegate) - user.id
            else getSelectedIds(selectedIdsDelegate) + user.id
        )
    }
}
