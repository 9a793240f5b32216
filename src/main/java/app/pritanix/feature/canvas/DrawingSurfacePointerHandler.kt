/*
 * Picks one of three gestures for every touch on the drawing surface and restarts it once that
 * touch ends. The choice comes from the handler's fixed flags, and every callback and state holder
 * is passed through unchanged to sampleGesture, placingStickerGesture or drawGesture. The same
 * tap-time and tap-position arrays go to every placement gesture, so anything written there
 * carries over to the next touch. viewedBox gives the canvas rectangle as it currently appears on
 * screen.
 */
package app.pritanix.feature.canvas

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker

/**
 * The surface's pointer handler. It runs one of three gestures on every touch: colour
 * sampling while [sampling], moving and tapping the placed sticker while [placingSticker],
 * and drawing otherwise.
 */
private class DrawingSurfacePointerHandler(
    private val sampling: Boolean,
    private val placingSticker: Boolean,
    private val snapshotDelegate: MutableState<Bitmap?>,
    private val loupeDelegate: MutableState<Pair<Offset, Int>?>,
    private val onSample: (Int) -> Unit,
    private val placed: State<Sticker?>,
    private val aspectRatio: CanvasAspectRatio,
    private val onStickerMove: (Float, Float) -> Unit,
    private val onStickerTransform: (scale: Float, rotation: Float) -> Unit,
    private val lastPlacementTapAt: LongArray,
    private val lastPlacementTap: FloatArray,
    private val onPlacementDoubleTap: (NormalizedPoint) -> Unit,
    private val onPlacementTap: (NormalizedPoint) -> Unit,
    private val scaleDelegate: CanvasZoom,
    private val panDelegate: CanvasZoom,
    private val snappingDelegate: MutableState<Boolean>,
    private val onCancel: () -> Unit,
    private val onBegin: (NormalizedPoint) -> Unit,
    private val onExtend: (List<NormalizedPoint>) -> Unit,
    private val onEnd: () -> Unit,
    private val fillMode: Boolean,
) : PointerInputEventHandler {

    /**
     * viewedBox extends PointerInputScope so that it can read the pointer area's size.
     */
    companion object {
        // The canvas box inside this pointer area, as currently viewed after zoom and pan.
        fun PointerInputScope.viewedBox(
            aspectRatio: CanvasAspectRatio,
            scaleDelegate: CanvasZoom,
            panDelegate: CanvasZoom,
        ): CanvasGeometry.Box {
            val box = CanvasGeometry.box(size.width, size.height, aspectRatio)
            // Zoom and pan are read on each call, so the box follows the latest view and is never
            // cached.
            val zoom = drawingSurfaceScale(scaleDelegate)
            val pan = drawingSurfacePan(panDelegate)
            return CanvasGeometry.viewed(box, zoom, pan.x, pan.y)
        }
    }

    /**
     * The branches are checked in order, so sampling wins when both flags are true. The flags are
     * vals, so a handler's mode never changes.
     */
    override suspend fun PointerInputScope.invoke() { when {
        sampling -> awaitEachGesture {
            sampleGesture(
                snapshotDelegate,
                loupeDelegate,
                onSample
            )
        }
        // A placed sticker: a drag moves or transforms it, taps and double taps go to the
        // placement callbacks.
        placingSticker -> awaitEachGesture {
            // this@invoke passes the outer PointerInputScope rather than the gesture's
            // AwaitPointerEventScope, so the gesture can use scope members such as size.
            placingStickerGesture(
                placed, aspectRatio,
                onStickerMove, onStickerTransform,
                lastPlacementTapAt, lastPlacementTap,
                onPlacementDoubleTap, onPlacementTap,
                this@invoke,
                scaleDelegate, panDelegate, snappingDelegate,
            )
        }
        else -> awaitEachGesture {
            drawGesture(
                onCancel,
                onBegin,
                onExtend,
                onEnd,
                fillMode,
                this@invoke,
                aspectRatio,
                scaleDelegate,
                panDelegate
            )
        }
    } }
}
