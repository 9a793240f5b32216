package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlin.math.roundToInt

/**
 * Animates the [turning] value to the nearest whole turn with a spring, so the
 * fan comes to rest on an integer position.
 */
internal suspend fun radialFanSettleTurning(turning: Animatable<Float, AnimationVector1D>) {
    // Halves round up, so 2.5 settles at 3 and -2.5 at -2; a NaN value throws.
    turning.animateTo(turning.value.roundToInt().toFloat(), spring(dampingRatio = 0.85f))
}
