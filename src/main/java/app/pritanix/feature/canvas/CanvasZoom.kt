package app.pritanix.feature.canvas

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.NormalizedPoint

/** Largest scale that [zoomToWords] will apply. */
const val MAX_WORDS_ZOOM = 2.5f

/**
 * The fraction of the visible surface that the words area should fill
 * after zooming. The [MAX_WORDS_ZOOM] cap still wins when a box is small.
 */
const val WORDS_SHARE = 0.7f

/** Stylus zoom tuning, in dp. */
const val STYLUS_ZOOM_DP_PER_E = 100f

/**
 * Scale + pan that makes the words area fill at most [WORDS_SHARE] of
 * the visible surface and centres [centre] on it, pan clamped so the
 * content can't drift past its own edges. A degenerate box falls back
 * to no zoom.
 */
fun zoomToWords(
    box: CanvasGeometry.Box,
    canvasWidth: Float,
    surfaceHeight: Float,
    centre: NormalizedPoint,
    aspect: Float,
    writingAspect: Float = 4f,
): Pair<Float, Offset> {
    if (box.width <= 0f || box.height <= 0f) return 1f to Offset.Zero
    // Floors keep both divisions finite when the box or writingAspect is tiny.
    val writeWidth = (box.width * aspect).coerceAtLeast(1f)
    val writeHeight = writeWidth / writingAspect.coerceAtLeast(0.1f)
    // Example: canvasWidth 1000, surfaceHeight 800, writeWidth 400 and writeHeight 100 give
    // min(1.75, 5.6) = 1.75.
    val scale =
        minOf(
            canvasWidth * WORDS_SHARE / writeWidth,
            surfaceHeight * WORDS_SHARE / writeHeight,
        ).coerceIn(1f, MAX_WORDS_ZOOM)
    val scaledWidth = box.width * scale
    val scaledHeight = box.height * scale
    // How far the scaled content sticks out past each side of the box; clamping pan to ±overflow
    // keeps the edges covered, and at scale 1 it forces pan to zero.
    val overflowX = (scaledWidth - box.width) / 2f
    val overflowY = (scaledHeight - box.height) / 2f
    // Moves the centre point of the scaled content to the middle of the surface.
    val panX = canvasWidth / 2f - (box.left - overflowX + centre.x * scaledWidth)
    val panY = surfaceHeight / 2f - (box.top - overflowY + centre.y * scaledHeight)
    return scale to
        Offset(
            panX.coerceIn(-overflowX, overflowX),
            panY.coerceIn(-overflowY, overflowY),
        )
}

/**
 * Scale + pan for zooming to [scale] about [anchor], starting from
 * [startScale] and [startPan], so the anchor point stays in place and
 * the pan is clamped to the content's edges.
 */
fun zoomAbout(
    box: CanvasGeometry.Box,
    anchor: Offset,
    startScale: Float,
    startPan: Offset,
    scale: Float,
): Pair<Float, Offset> {
    val newScale = scale.coerceIn(1f, 6f)
    // The floor prevents division by zero from a zero start scale.
    val factor = newScale / startScale.coerceAtLeast(0.001f)
    val origin =
        Offset(
            box.left + box.width / 2f,
            box.top + box.height / 2f,
        )
    // Keeps the content under the anchor fixed. With the anchor 100 right of the origin, startPan
    // 0 and factor 2, pan becomes −100 before clamping.
    val panX = (anchor.x - origin.x) - ((anchor.x - origin.x) - startPan.x) * factor
    val panY = (anchor.y - origin.y) - ((anchor.y - origin.y) - startPan.y) * factor
    val overflowX = (box.width * newScale - box.width) / 2f
    val overflowY = (box.height * newScale - box.height) / 2f
    return newScale to
        Offset(
            panX.coerceIn(-overflowX, overflowX),
            panY.coerceIn(-overflowY, overflowY),
        )
}

/** Canvas camera state: scale and pan. */
class CanvasZoom {
    var scale by mutableFloatStateOf(1f)
    var pan by mutableStateOf(Offset.Zero)
}
