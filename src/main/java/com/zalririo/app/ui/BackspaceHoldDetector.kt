/*
 * Runs a tap detector whose press handler keeps backspaceHeld true for as long as each press
 * lasts.
 */
package com.zalririo.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectBackspaceHold(backspaceHeld: MutableState<Boolean>) {
    detectTapGestures(onPress = {
        holdBackspace(backspaceHeld)
    })
}
