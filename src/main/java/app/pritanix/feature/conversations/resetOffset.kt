/*
 * Springs a card's offset back to zero, suspending the caller until the spring settles or another
 * animation interrupts it.
 */
package app.pritanix.feature.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Spring back to rest. */
internal suspend fun resetOffset(offset: Animatable<Float, AnimationVector1D>) {
    // A damping ratio below 1 lets the card overshoot zero slightly before settling.
    offset.animateTo(
        targetValue = 0f,
        animationSpec = spring(dampingRatio = 0.85f, stiffness = 380f),
    )
}
