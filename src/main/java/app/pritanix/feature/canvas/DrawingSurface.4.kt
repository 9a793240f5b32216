package app.pritanix.feature.canvas

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.drawing.TextPainter
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.Sticker
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

// Rotates the offset (dx, dy) by the given cos / sin around the centre.
private inline fun rotatedOffset(
    centreX: Float, 
    cos: Float, 
    sin: Float, 
    centreY: Float, 
    dx: Float,
    dy: Float,
): Offset = Offset(
    x = dx * cos + centreX - dy * sin,
    y = centreY + dx * sin + dy * cos,
)

// Clamps the point so a box of the given half extents stays inside the surface.
private inline fun keepInside(
    surface: IntSize,
    point: Offset,
    halfWidth: Float,
    halfHeight: Float,
): Offset = Offset(
    x = point.x.coerceIn(halfWidth, maxOf(halfWidth, surface.width - halfWidth)),
    y = point.y.coerceIn(halfHeight, maxOf(halfHeight, surface.height - halfHeight)),
)

/** Offset of the turn handle, rounded to whole pixels. */
internal inline fun handleIntOffset(handleAt: State<Offset>, density: Density): IntOffset = IntOffset(
    x = handleOffset(handleAt).x.roundToInt(),
    y = handleOffset(handleAt).y.roundToInt(),
)

inline fun turnLabelSemantics(label: String, semanticsPropertyReceiver: SemanticsPropertyReceiver) {
    semanticsPropertyReceiver.contentDescription = label
}

/**
 * Reading State.value here subscribes the calling scope to later changes.
 */
internal inline fun handleOffset(handleAt: State<Offset>): Offset = handleAt.value

internal inline fun centreOffset(centre: State<Offset>): Offset = centre.value

internal inline fun transformOf(transform: State<(Float, Float) -> Unit>) = transform.value

inline fun DrawScope.drawTurnHandle() {
    val ink = NibiColors.Moss
    // The radius scales with the smaller side, so a 48 px handle gives r ≈ 12.5 px and the arcs
    // stay round in a non-square box.
    val r = size.minDimension * 0.26f
    val c = Offset(x = size.width / 2f, y = size.height / 2f)
    // Two opposing arcs
    drawArc(
        color = ink,
        startAngle = 200f,
        sweepAngle = 120f,
        useCenter = false,
        topLeft = Offset(x = c.x - r, y = c.y - r),
        size = Size(width = r * 2, height = r * 2),
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
    )
    // This arc starts 180° after the first, so the two 120° arcs face each other across the centre
    // with a 60° gap between them on each side.
    drawArc(
        color = ink,
        startAngle = 20f,
        sweepAngle = 120f,
        useCenter = false,
        topLeft = Offset(x = c.x - r, y = c.y - r),
        size = Size(width = r * 2, height = r * 2),
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
    )
    // Tiny arrowheads — drawn as small circles.
    drawCircle(color = ink, radius = 2.dp.toPx(), center = Offset(x = c.x + r * 0.94f, y = c.y - r * 0.34f))
    // Both dots lie on the arc circle, since 0.94² + 0.34² ≈ 1, and mirror each other through the
    // centre; each sits 20° past one arc's end, inside a gap.
    drawCircle(color = ink, radius = 2.dp.toPx(), center = Offset(x = c.x - r * 0.94f, y = c.y + r * 0.34f))
}

/** Offset of the remove handle, centred on [removeCorner]. */
inline fun removeHandleIntOffset(
    removeCorner: Offset, 
    handle: Float, 
    density: Density
): IntOffset = IntOffset(
    x = (removeCorner.x - handle / 2f).roundToInt(),
    y = (removeCorner.y - handle / 2f).roundToInt(),
)

inline fun removeLabelSemantics(
    label: String, 
    semanticsPropertyReceiver: SemanticsPropertyReceiver
) {
    semanticsPropertyReceiver.contentDescription = label
}

inline fun DrawScope.drawRemoveCross() {
    val ink = NibiColors.OnMoss
    val r = size.minDimension * 0.2f
    val c = Offset(x = size.width / 2f, y = size.height / 2f)
    // This Stroke only carries the width and cap into both drawLine calls, so the two strokes
    // always match.
    val stroke = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round)
    drawLine(
        ink,
        Offset(c.x - r, c.y - r),
        Offset(c.x + r, c.y + r),
        strokeWidth = stroke.width,
        cap = stroke.cap
    )
    // This diagonal mirrors the first one, and the crossing falls on the centre.
    drawLine(
        ink,
        start = Offset(c.x - r, c.y + r), 
        end = Offset(c.x + r, c.y - r), 
        strokeWidth = stroke.width, 
        cap = stroke.cap)
}

// --- Glyph painters ---------------------------------------------------------------------------

/**
 * Paint a text sticker into its [box] on the given [DrawScope]. Uses
 * `drawContext.canvas.nativeCanvas` to reach a raw `android.graphics.Canvas` for
 * [TextPainter.paint].
 *
 * The Canvas state is saved + restored around the paint so we do not leak transforms or clip
 * regions. A non-positive box is a no-op. [caret] is passed through to the painter.
 */
private fun DrawScope.drawText(
    box: CanvasGeometry.Box, 
    sticker: Sticker, 
    caret: Boolean = false
) {
    // A zero-sized box has nothing to paint.
    if (box.width <= 0f || box.height <= 0f) return
    // TextPainter.paint takes an android.graphics.Canvas, which is reached through the native
    // canvas under this DrawScope.
    val canvas = drawContext.canvas.nativeCanvas
    val saved = canvas.save()
    // The painter draws in box-local coordinates, so (0, 0) is the box's top-left and its extent
    // is the width and height passed below.
    canvas.translate(box.left, box.top)
    TextPainter.paint(canvas, sticker, box.width, box.height, caret)
    // restoreToCount pops back to the level taken before the translate, so it also discards any
    // extra saves TextPainter leaves open.
    canvas.restoreToCount(saved)
}
