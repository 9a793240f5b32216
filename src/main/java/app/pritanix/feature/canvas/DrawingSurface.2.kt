package app.pritanix.feature.canvas

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.IntSize
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker

// Callbacks that accept their arguments and do nothing.
private val ignoreFloatPairA: (Float, Float) -> Unit = { _, _ -> }

/**
 * Each lambda is created once at file level, so every use passes the same instance.
 */
private val ignoreFloatPairB: (Float, Float) -> Unit = { _, _ -> }

private val ignorePointA: (NormalizedPoint) -> Unit = {}

private val ignorePointB: (NormalizedPoint) -> Unit = {}

private val ignoreId: (String) -> Unit = {}

private val ignoreActionA: () -> Unit = {}

private val ignoreIntA: (Int) -> Unit = {}

private val ignorePointC: (NormalizedPoint) -> Unit = {}

private val ignoreFlag: (Boolean) -> Unit = {}

private val ignoreActionB: () -> Unit = {}

private val ignoreIntB: (Int) -> Unit = {}

/** The stickers that can still be edited. */
private fun readEditable(editable: State<List<Sticker>>): List<Sticker> = editable.value

private fun readSnapping(snapping: MutableState<Boolean>): Boolean = snapping.value

private fun writeSnapping(snapping: MutableState<Boolean>, value: Boolean) {
    snapping.value = value
}

private fun readLastTapId(lastTapId: MutableState<String?>): String? = lastTapId.value

private fun writeLastTapId(lastTapId: MutableState<String?>, value: String?) {
    lastTapId.value = value
}

private fun readSurfaceSize(surfaceSize: MutableState<IntSize>): IntSize = surfaceSize.value

private fun writeSurfaceSize(surfaceSize: MutableState<IntSize>, value: IntSize) {
    surfaceSize.value = value
}

private fun readSnapshot(snapshot: MutableState<Bitmap?>): Bitmap? = snapshot.value

/**
 * Writing null clears the stored snapshot, so readers must treat null as no snapshot.
 */
private fun writeSnapshot(snapshot: MutableState<Bitmap?>, value: Bitmap?) {
    snapshot.value = value
}

private fun readLoupe(loupe: MutableState<Pair<Offset, Int>?>): Pair<Offset, Int>? = loupe.value

private fun writeLoupe(loupe: MutableState<Pair<Offset, Int>?>, value: Pair<Offset, Int>?) {
    loupe.value = value
}

private fun readScale(zoom: CanvasZoom): Float = zoom.scale

private fun writeScale(zoom: CanvasZoom, value: Float) {
    zoom.scale = value
}

private fun readPan(zoom: CanvasZoom): Offset = zoom.pan

private fun writePan(zoom: CanvasZoom, value: Offset) {
    zoom.pan = value
}

private fun readCaretOn(caretOn: State<Boolean>): Boolean = caretOn.value

/**
 * Null means no hover handler is set, so callers must check before invoking; the two stylus reads
 * below work the same way.
 */
private fun readStylusHover(stylusHover: State<((Boolean) -> Unit)?>): ((Boolean) -> Unit)? = stylusHover.value

private fun readStylusZoom(stylusZoom: State<(() -> Unit)?>): (() -> Unit)? = stylusZoom.value

private fun readStylusColourStep(stylusColourStep: State<((Int) -> Unit)?>): ((Int) -> Unit)? = stylusColourStep.value

private fun readZoomAspect(zoomAspect: State<CanvasAspectRatio>): CanvasAspectRatio = zoomAspect.value

private fun onSurfaceSizeChanged(
    surfaceSize: MutableState<IntSize>,
    size: IntSize,
) {
    // Each call replaces the stored size outright, so the last reported size wins.
    writeSurfaceSize(surfaceSize, size)
}

/** Records the live content into [capture], then draws [capture] to the screen. */
private fun ContentDrawScope.drawCapturedContent(capture: GraphicsLayer) {
    // Recording sends the live content only into capture, not to the screen, so capture holds a
    // copy that can be drawn again.
    capture.record { drawContent() }
    // Without this call the surface shows nothing, because recorded content reaches the screen
    // only through the layer.
    drawLayer(capture)
}
