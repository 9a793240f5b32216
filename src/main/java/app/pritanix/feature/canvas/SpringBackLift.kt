package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Settle the lift back to rest with a damped spring. */
private suspend fun springBackLift(lift: Animatable<Float, AnimationVector1D>) {
    // Damping below 1 is underdamped, so the lift overshoots rest before settling.
    lift.animateTo(targetValue = 0f, animationSpec = spring(dampingRatio = 0.6f))
}
