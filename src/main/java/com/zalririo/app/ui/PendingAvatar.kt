/*
 * Pending avatar choice, either a preset drawable id or a gallery Uri.
 */
package com.zalririo.app.ui

import android.net.Uri

sealed interface PendingAvatar {
    data class Preset(val drawableId: Int) : PendingAvatar
    data class Gallery(val uri: Uri) : PendingAvatar
}
