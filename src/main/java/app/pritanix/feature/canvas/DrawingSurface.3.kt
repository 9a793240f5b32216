package app.pritanix.feature.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.Sticker
import app.pritanix.feature.canvas.stylus.HoverPreview
import app.pritanix.feature.canvas.stylus.drawHoverPreview
import kotlin.math.cos
import kotlin.math.sin

internal fun DrawScope.drawHoverLayer(
    hoverAt: Offset?,
    aspectRatio: CanvasAspectRatio,
    hover: HoverPreview,
    badge: VectorPainter,
    scale: CanvasZoom,
    pan: CanvasZoom,
) {
    // With no hover position there is nothing to preview.
    if (hoverAt == null) return
    // The box is worked out from the current draw size, so it follows any resize of the surface.
    val box = CanvasGeometry.box(size.width, size.height, aspectRatio)
    drawHoverPreview(
        hover,
        hoverAt,
        // Width of the canvas box as it is currently zoomed and panned.
        CanvasGeometry.viewed(box, zoomScale(scale), panOffset(pan).x, panOffset(pan).y).width,
        badge,
    )
}

/**
 * The handles a selected sticker keeps: one to turn and resize it, one to remove it. They sit at
 * the frame's two top corners.
 */
@Composable
private fun PlacementChrome(
    sticker: Sticker,
    box: CanvasGeometry.Box,
    surface: IntSize,
    onTransform: (anchoredScale: Float, rotationDegrees: Float) -> Unit,
    onDelete: () -> Unit,
) {
    // stringResource is composable, so the labels are read here rather than inside the semantics
    // blocks, which are not.
    val removeLabel = stringResource(R.string.sticker_remove)
    val turnLabel = stringResource(R.string.sticker_turn_resize)
    val density = LocalDensity.current
    // Handle diameter in pixels.
    val handle = with(density) { 36.dp.toPx() }

    // The frame extends past the sticker by frameGrowth on every side.
    val growth = frameGrowth(box, sticker)
    // Frame width in surface pixels, for example 200 px of sticker plus 8 px growth on each side
    // gives 216.
    val spanX = CanvasGeometry.toSurfaceWidth(box, sticker.width) + growth * 2f
    // Height follows the sticker's aspect ratio.
    val spanY = CanvasGeometry.toSurfaceWidth(box, sticker.width) / sticker.aspectRatio + growth * 2f
    val centreX = CanvasGeometry.toSurfaceX(box, sticker.center.x)
    val centreY = CanvasGeometry.toSurfaceY(box, sticker.center.y)

    // The sticker stores its rotation in degrees, while cos and sin take radians.
    val radians = Math.toRadians(sticker.rotationDegrees.toDouble())
    val cosine = cos(radians).toFloat()
    val sine = sin(radians).toFloat()

    // The turn handle sits at the rotated frame's top-left corner, kept inside the surface.
    val turnAnchor = keptCorner(
        surface,
        turnedCorner(centreX, cosine, sine, centreY, -spanX / 2f, -spanY / 2f),
        handle / 2f,
        handle / 2f,
    )
    // The gesture below is started once with pointerInput(Unit) and never restarted, so it reads
    // the handle position, centre and callback through these states to see their latest values
    // instead of those from the first composition.
    val turnAt = rememberUpdatedState(Offset(turnAnchor.x - handle / 2f, turnAnchor.y - handle / 2f))
    val center = rememberUpdatedState(Offset(centreX, centreY))
    val onTransformState = rememberUpdatedState(onTransform)

    Box(
        modifier =
            Modifier
                .offset { handleOffset(turnAt, density = this) }
                .size(36.dp)
                .shadow(elevation = 4.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(NibiColors.surface)
                .semantics(mergeDescendants = false) { turnSemantics(turnLabel, this) }
                .pointerInput(Unit) {
                    // awaitEachGesture waits for all pointers to lift before starting over, so
                    // each turn or resize drag is handled as its own gesture.
                    awaitEachGesture { transformGesture(turnAt, center, onTransformState) }
                }
                .drawBehind { drawTurnHandle(this) },
    )

    // The delete handle sits at the rotated frame's top-right corner.
    val removeAnchor = keptCorner(
        surface,
        turnedCorner(centreX, cosine, sine, centreY, spanX / 2f, -spanY / 2f),
        handle / 2f,
        handle / 2f,
    )

    Box(
        modifier =
            Modifier
                .offset { removeOffset(removeAnchor, handle, density = this) }
                .size(36.dp)
                .shadow(elevation = 4.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(NibiColors.moss)
                .semantics(mergeDescendants = false) { removeSemantics(removeLabel, this) }
                .pointerInput(Unit) {
                    // Unlike the turn handle, this gesture uses onDelete directly rather than
                    // through a remembered state.
                    awaitEachGesture {
                        deleteGesture(onDelete)
                    }
                }
                .drawBehind { drawRemoveHandle(this) },
    )
}
