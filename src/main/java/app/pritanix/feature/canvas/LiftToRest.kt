package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Animate the lift back to rest with the default spec. */
private suspend fun liftToRest(lift: Animatable<Float, AnimationVector1D>) {
    // The default spec is a spring without bounce, so no overshoot.
    lift.animateTo(0f)
}
