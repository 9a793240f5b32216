package app.pritanix.feature.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/** Sit the offset exactly on the swipe model for the current drag, unanimated. */
internal suspend fun snapSwipeOffset(
    offset: Animatable<Float, AnimationVector1D>,
    dx: Ref.FloatRef,
    column: GridColumn,
    rubberBandPx: Float,
    travelPx: MutableState<Float>,
) {
    // snapTo stops any animation still running on this offset, so the card follows the drag with
    // no lag.
    offset.snapTo(HistorySwipe.offset(dx.element, column, rubberBandPx, travelPx.value))
}
