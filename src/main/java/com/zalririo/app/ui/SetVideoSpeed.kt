/*
 * Speed callback that writes the chosen value into shared float state as given, with no clamping.
 */
package com.zalririo.app.ui

import androidx.compose.runtime.MutableFloatState

internal class SetVideoSpeed(
    private val videoSpeed: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(speed: Float) {
        videoSpeed.floatValue = speed
    }
}
