/*
 * Waits 800 milliseconds, then sets the static send icon flag to false.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun delayThenStopSending(staticSendIcon: MutableState<Boolean>) {
    delay(800L)
    staticSendIcon.value = false
}
