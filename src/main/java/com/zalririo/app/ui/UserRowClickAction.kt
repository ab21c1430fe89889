package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import com.zalririo.app.data.UserDto

// Toggles the user's selection when the whole row is clicked.
internal class UserRowClickAction(
    private val checked: Boolean,
    private val user: UserDto,
    private val selectedIds: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // checked is captured at composition, so a row click flips the selection as last drawn.
        selectedIds.value = if (checked) selectedIds.value - user.id else selectedIds.value + user.id
    }
}
