package app.pritanix.feature.conversations

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.positionChange

/**
 * Follows a claimed vertical tile drag of [pointer] from [start]: each move adds its vertical
 * change and hands the sum to [follow]. Returns the sum once the pointer lifts or is lost.
 */
internal suspend fun AwaitPointerEventScope.trackDrag(
    pointer: PointerId,
    start: Float,
    follow: (Float) -> Unit,
): Float {
    var y = start
    while (true) {
        val change = awaitPointerEvent().changes.firstOrNull { it.id == pointer } ?: return y
        // Read before the change is consumed: the drag is the tile's, the lift included.
        y += change.positionChange().y
        change.consume()
        if (!change.pressed) return y
        follow(y)
    }
}
