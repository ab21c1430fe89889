/*
 * Places a search icon button in a row; tapping it asks the view model to open message search.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ChatListSearchAction(viewModel: MainViewModel) {
    IconButton(
            onClick = { viewModel.openMessageSearch() },
            content = searchIcon
    )
}
