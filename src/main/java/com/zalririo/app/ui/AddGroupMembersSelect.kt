/*
 * Adds the user's id to the shared selected set when checked and removes it when unchecked.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.UserDto

internal class AddGroupMembersSelect(
    private val user: UserDto,
    private val selectedIdsDelegate: MutableState<Set<Int>>
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {
        // Writes a new set back instead of mutating the old one; adding an id already present, or
        // removing one that is absent, changes nothing.
        setSelectedIds(
            selectedIdsDelegate,
            if (checked) getSelectedIds(selectedIdsDelegate) + user.id
            else getSelectedIds(selectedIdsDelegate) - user.id
        )
    }
}
