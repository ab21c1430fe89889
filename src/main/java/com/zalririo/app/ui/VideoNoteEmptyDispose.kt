/*
 * A disposal result whose dispose does nothing, for effects that have no cleanup.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.DisposableEffectResult

private class VideoNoteEmptyDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
