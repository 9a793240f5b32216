/*
 * Packages the resize-grip gesture as a pointer-input handler that holds every value
 * resizeTileGesture needs and runs one full resize per press on the grip.
 */
package app.pritanix.feature.conversations

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.pritanix.domain.home.TilePlacement

internal class ResizeTileHandler(
    private val right: Int,
    private val bottom: Int,
    private val onResizePreview: (String, GridSpan) -> Unit,
    private val onEditing: (String?) -> Unit,
    private val actions: TileActions,
    private val page: Int,
    private val onResizeEnd: (Boolean) -> Unit,
    private val latest: State<TilePlacement>,
    private val grabbed: MutableState<TilePlacement?>,
    private val resizing: MutableState<String?>,
    private val cellW: Float,
    private val gap: Float,
    private val cellH: Float,
) : PointerInputEventHandler {
    /**
     * awaitEachGesture restarts this block after all pointers lift, so each new press begins a
     * fresh resize.
     */
    override suspend fun PointerInputScope.invoke() = awaitEachGesture {
        // cellW, gap and cellH must use the pointer's pixel units, because the gesture converts
        // positions into cells with them.
        resizeTileGesture(
            right, bottom, onResizePreview, onEditing, actions, page, onResizeEnd,
            latest, grabbed, resizing, cellW, gap, cellH,
        )
    }
}
