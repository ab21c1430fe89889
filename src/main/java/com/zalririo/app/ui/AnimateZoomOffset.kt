/*
 * Animates an offset toward a target over a 220 ms tween and copies each frame's value into a
 * Compose state, so anything that reads that state redraws while the animation runs.
 */
package com.zalririo.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Плавно анимирует сдвиг к [targetOffset], обновляя [offset] на каждом кадре. */
internal suspend fun animateZoomOffset(
    offsetAnim: Animatable<Offset, AnimationVector2D>,
    targetOffset: Offset,
    offset: MutableState<Offset>
) {
    // Suspends until the tween ends. Starting another animateTo on the same Animatable cancels
    // this one partway.
    offsetAnim.animateTo(targetOffset, animationSpec = tween(220)) { offset.value = value }
}
