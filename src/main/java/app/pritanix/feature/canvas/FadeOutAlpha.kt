/*
 * Suspends while fading an alpha value down to fully transparent.
 */
package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fade the fan out. */
private suspend fun fadeOutAlpha(alpha: Animatable<Float, AnimationVector1D>) {
    // 130 ms is half the 260 ms fade-in, so hiding finishes faster than showing.
    alpha.animateTo(targetValue = 0f, animationSpec = tween(130))
}
