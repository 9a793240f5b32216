/*
 * Suspends while tweening an apex value to whatever target the caller passes.
 */
package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animate the apex to its target. */
private suspend fun animateApexTo(apex: Animatable<Float, AnimationVector1D>, target: Float) {
    // A new call cancels any running animation and starts from the current value.
    apex.animateTo(target, tween(260))
}
