package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceIn

/**
 * Snap the lift to a fraction of the drag distance, never below rest and capped
 * upward at 60% of the throw distance.
 */
private suspend fun snapLiftWithDrag(
    lift: Animatable<Float, AnimationVector1D>,
    dragged: Ref.FloatRef,
    throwAtPx: Float,
) {
    // With throwAtPx 200: drag -100 gives -40, -500 clamps to -120, positive drags give 0. A
    // negative throwAtPx makes coerceIn throw.
    val target = (dragged.element * 0.4f).coerceIn(-throwAtPx * 0.6f, 0f)
    lift.snapTo(target)
}
