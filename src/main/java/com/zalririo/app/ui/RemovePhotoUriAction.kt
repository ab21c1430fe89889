/*
 * Removes every entry equal to the given uri from the pending photos by assigning a filtered new
 * list.
 */
package com.zalririo.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class RemovePhotoUriAction(
    private val pendingPhotoUris: MutableState<List<Uri>>,
    private val uri: Uri,
) : () -> Unit {
    override fun invoke() {
        pendingPhotoUris.value =
            pendingPhotoUris.value.filterNot { it == uri }
    }
}
