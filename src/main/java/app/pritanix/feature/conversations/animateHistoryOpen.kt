package app.pritanix.feature.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

/**
 * Carry the card clear in the committed direction, open history for [revision], then
 * park it at rest.
 */
internal suspend fun animateHistoryOpen(
    offset: Animatable<Float, AnimationVector1D>,
    column: GridColumn,
    onOpenHistory: (String) -> Unit,
    revision: String,
    travelPx: MutableState<Float>,
) {
    // This suspends until the 140 ms slide ends, so history opens only once the card is clear.
    offset.animateTo(
        targetValue = HistorySwipe.direction(column) * travelPx.value,
        animationSpec = tween(durationMillis = 140),
    )
    onOpenHistory(revision)
    // If the slide is cancelled, neither the callback nor this reset runs.
    offset.snapTo(0f)
}
