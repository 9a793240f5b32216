package app.pritanix.feature.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Sit an offset exactly at [shown] with no animation. */
internal suspend fun snapOffset(offset: Animatable<Float, AnimationVector1D>, shown: Float) {
    // The snap cancels any animation still running on this offset.
    offset.snapTo(shown)
}
