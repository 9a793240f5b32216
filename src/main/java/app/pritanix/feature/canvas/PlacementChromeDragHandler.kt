package app.pritanix.feature.canvas

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp

/**
 * One drag gesture on the chrome's handle. Every move of the finger that went down turns the
 * handle's previous and new positions around the sticker's centre into a scale and a rotation
 * through [handleTransform], written as one combined call.
 */
internal class PlacementChromeDragHandler(
    private val handleAt: State<Offset>,
    private val centre: State<Offset>,
    private val transform: State<(scale: Float, rotation: Float) -> Unit>,
) {

    suspend operator fun AwaitPointerEventScope.invoke() {
        // The down is accepted even if another handler has already consumed it.
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        // The handle offset is added to the local pointer position, so successive samples share
        // one frame even as the handle itself moves.
        var handle = handleOffset(handleAt) + down.position
        var event = awaitPointerEvent()
        while (true) {
            // Only the finger that started the drag is tracked; other pointers don't end it.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.changedToUp()) {
                change.consume()
                break
            }
            val now = handleOffset(handleAt) + change.position
            val c = centreOffset(centre)
            val t = handleTransform(c.x, c.y, handle.x, handle.y, now.x, now.y)
            // With no result the transform is skipped, but the handle still advances.
            if (t != null) transformOf(transform)(t.first, t.second)
            change.consume()
            handle = now
            event = awaitPointerEvent()
        }
    }
}
