package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.UserDto

// Adds or removes the user from the selection when the checkbox changes.
internal class UserCheckboxChange(
    private val user: UserDto,
    private val selectedIds: MutableState<Set<Int>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Set plus and minus make a repeated add or remove of the same id harmless.
        selectedIds.value = if (checked) selectedIds.value + user.id else selectedIds.value - user.id
    }
}
