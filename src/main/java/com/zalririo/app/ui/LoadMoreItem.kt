/*
 * Lazy-list item holding a full-width text button that calls onLoadMore. The button is disabled
 * while loading, so it cannot be tapped again during a load.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class LoadMoreItem(
    private val loading: Boolean,
    private val onLoadMore: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // onLoadMore is passed to the button as given; this item does not guard against repeated
        // calls beyond enabled.
        TextButton(
            onClick = onLoadMore,
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
        ) {
            // The label follows the same loading flag that disables the button.
            Text(
                text = if (loading) "Загрузка…" else "Ещё",
            )
        }
    }
}
