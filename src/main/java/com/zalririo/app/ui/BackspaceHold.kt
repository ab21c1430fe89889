package com.zalririo.app.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

// Keeps backspace marked as held until the press is released or cancelled.
internal suspend fun PressGestureScope.holdBackspace(backspaceHeld: MutableState<Boolean>) {
    backspaceHeld.value = true
    // finally also clears the flag if the gesture coroutine is cancelled mid-press.
    try {
        tryAwaitRelease()
    } finally {
        backspaceHeld.value = false
    }
}
