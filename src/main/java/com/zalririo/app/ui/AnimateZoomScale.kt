/*
 * Animates a scale toward a target over a 220 ms tween and mirrors each frame's value into a float
 * state that the UI reads.
 */
package com.zalririo.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

/** Плавно анимирует масштаб к [targetScale], обновляя [scale] на каждом кадре. */
internal suspend fun animateZoomScale(
    scaleAnim: Animatable<Float, AnimationVector1D>,
    targetScale: Float,
    scale: MutableFloatState
) {
    // Returns only once the tween finishes or is cancelled by a newer animation on this
    // Animatable.
    scaleAnim.animateTo(targetScale, animationSpec = tween(220)) { scale.floatValue = value }
}
