package app.pritanix.feature.canvas

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/**
 * A tap on the delete affordance removes the placement; a cancelled press does nothing.
 */
internal class PlacementChromeDeleteHandler(
    private val onDelete: () -> Unit,
) {

    suspend operator fun AwaitPointerEventScope.invoke() {
        val down = awaitFirstDown(requireUnconsumed = false)
        down.consume()
        // Null when the press is cancelled, so no delete happens.
        val up = waitForUpOrCancellation()
        if (up != null) {
            up.consume()
            onDelete()
        }
    }
}
