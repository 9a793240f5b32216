package app.pritanix.feature.conversations

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Read the touch that started on a card and settle what it was: a tap, a horizontal
 * swipe, or nothing the card handles.
 */
internal suspend fun AwaitPointerEventScope.awaitCardPress(
    total: Ref.LongRef,
    tracker: VelocityTracker,
    axisLockPx: Float,
    canSwipe: Boolean,
    pointer: PointerId,
): CardPress {
    while (true) {
        val event = awaitPointerEvent()
        // If the tracked pointer is missing from the event, this press ends.
        val change = event.changes.firstOrNull { it.id == pointer } ?: return CardPress.Cancelled
        // Another handler already took this change.
        if (change.isConsumed) return CardPress.Cancelled
        if (change.changedToUp()) {
            change.consume()
            return CardPress.Tap
        }
        // [total] holds the packed Offset of the whole drag so far.
        val moved = Offset(total.element) + change.positionChange()
        total.element = moved.packedValue
        // Samples are recorded before the axis lock, so later velocity includes the start of the
        // drag.
        tracker.addPosition(change.uptimeMillis, change.position)
        // Still within the axis-lock distance: keep reading.
        if (moved.getDistance() <= axisLockPx) continue
        // A move with equal horizontal and vertical distance counts as vertical, and is left
        // unconsumed for other handlers.
        if (!canSwipe || abs(moved.x) <= abs(moved.y)) return CardPress.Cancelled
        change.consume()
        return CardPress.Swipe
    }
}
