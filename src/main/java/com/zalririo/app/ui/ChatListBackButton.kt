/*
 * Shows a back icon button only when a back handler is given; otherwise renders nothing.
 */
package com.zalririo.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ChatListBackButton(onBack: (() -> Unit)?) {
    if (onBack != null) {
        IconButton(
                onClick = onBack,
                content = backIcon
        )
    }
}
