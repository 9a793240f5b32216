/*
 * Suspends while driving an alpha value up to fully opaque.
 */
package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Fade the fan in. */
private suspend fun animateAlphaTo(alpha: Animatable<Float, AnimationVector1D>) {
    // tween(260) runs for 260 ms with the default easing.
    alpha.animateTo(1f, tween(260))
}
