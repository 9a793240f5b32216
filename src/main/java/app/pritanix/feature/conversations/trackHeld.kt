package app.pritanix.feature.conversations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.positionChange

/**
 * Tracks a held tile's [pointer] until it lifts or is lost. The movement is summed from the hold;
 * once it has passed [slop], each move hands the sum to [onMove], so a hold that stays within
 * slop reports nothing. Returns the sum at the lift.
 */
internal suspend fun AwaitPointerEventScope.trackHeld(
    pointer: PointerId,
    slop: Float,
    onMove: (Offset) -> Unit,
): Offset {
    var total = Offset.Zero
    var moving = false
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == pointer } ?: return total
        // Read before the change is consumed: a held tile owns the pointer, so nothing under it
        // (the pager) acts on the moves.
        total += change.positionChange()
        change.consume()
        if (!change.pressed) return total
        moving = moving || total.getDistance() > slop
        if (moving) onMove(total)
    }
}
