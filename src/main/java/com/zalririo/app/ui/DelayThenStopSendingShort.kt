/*
 * Waits 600 milliseconds, then sets the static send icon flag to false.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun delayThenStopSendingShort(staticSendIcon: MutableState<Boolean>) {
    delay(600L)
    staticSendIcon.value = false
}
