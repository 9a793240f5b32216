package app.pritanix.feature.conversations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

/** Awaits how one gallery-tile press starts: [Press.Tap], a vertical [Press.Drag], or [Press.Cancelled]. */
internal suspend fun AwaitPointerEventScope.awaitPress(slop: Float, pointer: PointerId): Press {
    // Movement is summed from the first event, so slop is measured against where the press began,
    // not per event.
    var total = Offset.Zero
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == pointer }
        when {
            // A lost pointer or one another handler already consumed ends the press without
            // claiming it.
            change == null || change.isConsumed -> return Press.Cancelled
            change.changedToUp() -> { // lifted before it read as a drag — a tap
                change.consume()
                return Press.Tap
            }
            else -> {
                total += change.positionChange()
                when {
                    total.getDistance() <= slop -> Unit // still within slop — keep waiting
                    // Equal x and y counts as horizontal. E.g. slop 8 and total (3, 20): distance
                    // is about 20.2, so this gives Drag(20).
                    abs(total.y) > abs(total.x) -> { // vertical — a drag: claim it
                        change.consume()
                        return Press.Drag(total.y)
                    }
                    else -> return Press.Cancelled // a horizontal move — leave it alone
                }
            }
        }
    }
}
