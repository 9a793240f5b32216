package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Snaps the [turning] value back by `dx / pitch` turns, converting a horizontal
 * pixel offset into a fractional turn of the fan.
 */
internal suspend fun radialFanSnapTurning(
    turning: Animatable<Float, AnimationVector1D>,
    dx: Float,
    pitch: Float,
) {
    // Zero pitch yields infinity or NaN; dx 120 at pitch 60 subtracts two turns.
    turning.snapTo(turning.value - dx / pitch)
}
