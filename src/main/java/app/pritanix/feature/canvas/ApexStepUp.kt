package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Step the apex up by 11 from its current value. */
private suspend fun apexStepUp(apex: Animatable<Float, AnimationVector1D>) {
    // The target reads the live value, so calls during a running animation compound.
    apex.animateTo(apex.value - 11f, tween(260))
}
