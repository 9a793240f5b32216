package app.pritanix.feature.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.domain.drawing.BrushPaint
import app.pritanix.domain.drawing.Brushes
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Tool
import kotlin.math.roundToInt

// Paints the whole canvas: the background, the finished and remote marks, the in-progress
// stroke, the stickers, the snap guides and the loupe.
internal fun DrawScope.drawSurfaceCanvas(
    aspectRatio: CanvasAspectRatio,
    outlinedStickers: List<Sticker>,
    activeSticker: Sticker?,
    scale: Float,
    pan: Offset,
    backgroundColour: Int?,
    background: ImageBitmap?,
    placeholder: ImageBitmap?,
    finished: MarkLayer,
    marks: List<Mark>,
    stickerImages: Map<String, ImageBitmap>,
    remoteMarks: List<Mark>,
    inProgressTool: Tool,
    inProgress: List<NormalizedPoint>,
    inProgressWidth: Float,
    inProgressStrokeId: String,
    inProgressColor: Int,
    growing: GrowingStroke,
    inProgressSettled: Int,
    writing: Boolean,
    caretOn: Boolean,
    snapping: Boolean,
    loupe: Pair<Offset, Int>?,
) {
    // The page is first fitted to the surface at its aspect ratio, then moved by zoom and pan.
    // Every later draw call takes its coordinates from box, so the marks follow the page.
    val plane = CanvasGeometry.box(size.width, size.height, aspectRatio)
    val box = CanvasGeometry.viewed(plane, scale, pan.x, pan.y)
    // The page is a rounded card; drawing on it is clipped to its corners.
    val clip = Path().apply {
        addRoundRect(RoundRect(box.left, box.top, box.left + box.width, box.top + box.height, CornerRadius(18f)))
    }
    clipPath(clip) {
        drawRect(
            color = if (backgroundColour != null) Color(backgroundColour) else Color.White,
            topLeft = Offset(box.left, box.top),
            size = Size(box.width, box.height),
        )
        // Until the background has loaded, the placeholder stands in for it.
        (background ?: placeholder)?.let { image ->
            drawImage(
                image = image,
                dstOffset = IntOffset(box.left.roundToInt(), box.top.roundToInt()),
                dstSize = IntSize(box.width.roundToInt(), box.height.roundToInt()),
            )
        }
        // Paint order sets what ends up on top: finished marks first, then remote marks over them,
        // then the stroke still being drawn.
        finished.draw(this, box, aspectRatio, marks, stickerImages)
        drawMarks(box, aspectRatio, remoteMarks, stickerImages)

        val brush = Brushes.current(inProgressTool)
        // An empty point list or a zero width draws nothing, and only LINE brushes preview their
        // stroke here.
        if (inProgress.isNotEmpty() && brush.paint == BrushPaint.LINE && inProgressWidth > 0f) {
            val current = Stroke(
                strokeId = inProgressStrokeId,
                authorUserId = "",
                authorDeviceId = "",
                tool = inProgressTool,
                colorArgb = inProgressColor,
                width = inProgressWidth,
                points = inProgress,
                brushVersion = brush.version,
            )
            // Stamped brushes grow their stroke as it is drawn; the others draw it whole.
            if (brush.stamp == null) drawStroke(box, current) else growing.draw(this, box, current, brush, inProgressSettled)
        }
    }

    // Placement frames are drawn outside the clip so they still show past the page edge.
    outlinedStickers.forEach { sticker ->
        if (sticker.stickerId != activeSticker?.stickerId) {
            drawPlacementFrame(box, sticker, false)
        }
    }
    activeSticker?.let { sticker ->
        // A text sticker shows its caret only while it is being written.
        if (sticker.text != null) {
            // The text is clipped to the page like the other marks, but its frame is drawn after
            // the clip so it can overhang the edge.
            clipPath(clip) {
                drawText(box, sticker, writing && caretOn)
            }
            drawPlacementFrame(box, sticker)
        } else {
            // An image sticker whose image is not yet in the map draws neither its image nor its
            // frame.
            stickerImages[sticker.imageId]?.let { image ->
                clipPath(clip) {
                    drawSticker(box, aspectRatio, sticker, image)
                }
                drawPlacementFrame(box, sticker)
            }
        }
        // Guide lines through the page centre show which axes the sticker has snapped to.
        if (snapping) {
            val axes = StickerSnap.lines(sticker.center)
            val guide = NibiColors.moss.copy(alpha = 0.8f)
            val thin = 1.dp.toPx()
            if (axes.vertical) {
                val x = CanvasGeometry.toSurfaceX(box, 0.5f)
                drawLine(guide, Offset(x, box.top), Offset(x, box.top + box.height), strokeWidth = thin)
            }
            if (axes.horizontal) {
                val y = CanvasGeometry.toSurfaceY(box, 0.5f)
                drawLine(guide, Offset(box.left, y), Offset(box.left + box.width, y), strokeWidth = thin)
            }
        }
    }

    // The loupe shows the picked colour in a circle above the touch point, with a small
    // ring marking the point itself.
    loupe?.let { (at, argb) ->
        val radius = 34.dp.toPx()
        // The loupe sits 96dp above the touch but is held at least 4dp from the top. For example,
        // with a 34dp radius and a touch at 60dp, the centre would be at -36dp and is held at 38dp
        // instead.
        val centre = Offset(at.x, (at.y - 96.dp.toPx()).coerceAtLeast(4.dp.toPx() + radius))
        drawCircle(Color(argb), radius, centre)
        drawCircle(Color.White, radius, centre, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 5.dp.toPx()))
        // The 5dp white border reaches radius+2.5dp, so this hairline at radius+3dp sits just
        // outside it.
        drawCircle(Color(0x66000000), 3.dp.toPx() + radius, centre, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.dp.toPx()))
        drawCircle(Color(0x99000000), 5.dp.toPx(), at, style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2.dp.toPx()))
    }

    // A faint outline around the page.
    drawRoundRect(
        color = Color(0x22000000),
        topLeft = Offset(box.left, box.top),
        size = Size(box.width, box.height),
        cornerRadius = CornerRadius(18f),
        style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1f),
    )
}
