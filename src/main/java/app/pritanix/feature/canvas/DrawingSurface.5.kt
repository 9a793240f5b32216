package app.pritanix.feature.canvas

import android.graphics.BitmapFactory
import android.graphics.RectF
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.drawing.FramedImagePainter
import app.pritanix.core.drawing.StrokePainter
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.ui.graphics.drawscope.Stroke as DrawStroke

/**
 * Replays [marks] into [box]: ink strokes, text stickers, and image stickers whose bitmaps are
 * present in [stickerImages].
 */
fun DrawScope.drawMarks(
    box: CanvasGeometry.Box,
    aspectRatio: CanvasAspectRatio,
    marks: List<Mark>,
    stickerImages: Map<String, ImageBitmap>
) {
    // Marks paint in list order, so later marks cover earlier ones.
    marks.forEach { mark ->
        when (mark) {
            is Mark.Ink -> drawStroke(box, mark.stroke)
            is Mark.Image if mark.sticker.text != null -> drawText(box, mark.sticker)
            is Mark.Image -> {
                // Bitmaps decode asynchronously and start as an empty map, so an image sticker is
                // silently skipped until its bitmap arrives or if its file fails to decode.
                stickerImages[mark.sticker.imageId]?.let {
                    drawSticker(box, aspectRatio, mark.sticker, it)
                }
            }
        }
    }
}

/** Paints one sticker — its whole object at its size/rotation, framed by its border. */
private fun DrawScope.drawSticker(
    box: CanvasGeometry.Box,
    aspectRatio: CanvasAspectRatio,
    sticker: Sticker,
    image: ImageBitmap
) {
    val width = CanvasGeometry.toSurfaceWidth(box, sticker.width)
    // Height follows from the width, so a 200 px width at aspect ratio 2 gives 100 px.
    val height = width / sticker.aspectRatio
    val centreX = CanvasGeometry.toSurfaceX(box, sticker.center.x)
    val centreY = CanvasGeometry.toSurfaceY(box, sticker.center.y)
    drawIntoCanvas {
        val nativeCanvas = it.nativeCanvas
        // The rotation is undone after painting so it does not carry over to later marks.
        val saved = nativeCanvas.save()
        // Rotating about the centre lets the destination rectangle be built unrotated.
        nativeCanvas.rotate(sticker.rotationDegrees, centreX, centreY)
        FramedImagePainter.paint(
            nativeCanvas,
            image.asAndroidBitmap(),
            RectF(
                centreX - width / 2f,
                centreY - height / 2f,
                centreX + width / 2f,
                centreY + height / 2f
            ),
            sticker.frame
        )
        nativeCanvas.restoreToCount(saved)
    }
}

/** Outlines the area a sticker (with its frame) occupies, adding corner handles while it is held. */
private fun DrawScope.drawPlacementFrame(
    box: CanvasGeometry.Box,
    sticker: Sticker,
    held: Boolean = true
) {
    val grow = frameGrowth(box, sticker)
    val inner = CanvasGeometry.toSurfaceWidth(box, sticker.width)
    // The outline adds the growth on both sides. In the example above that gives 210 by 110 px.
    val width = grow * 2f + inner
    val height = inner / sticker.aspectRatio + grow * 2f
    val centreX = CanvasGeometry.toSurfaceX(box, sticker.center.x)
    val centreY = CanvasGeometry.toSurfaceY(box, sticker.center.y)
    val left = centreX - width / 2f
    val top = centreY - height / 2f
    rotate(sticker.rotationDegrees, Offset(centreX, centreY)) {
        drawRect(
            color = if (held) NibiColors.Moss else NibiColors.Moss.copy(alpha = 0.55f),
            topLeft = Offset(left, top),
            size = Size(width, height),
            style = DrawStroke(width = (if (held) 2f else 1.5f).dp.toPx())
        )
        if (held) {
            listOf(
                Offset(left, top),
                Offset(left + width, top),
                Offset(left, top + height),
                Offset(left + width, top + height)
            ).forEach { drawCircle(NibiColors.Moss, 6.dp.toPx(), it) }
        }
    }
}

/** Extra surface space a visible image frame adds on each side of the sticker. */
private fun frameGrowth(box: CanvasGeometry.Box, sticker: Sticker): Float {
    // Only a visible frame on a sticker that has an image enlarges the outline; otherwise the
    // outline hugs the sticker.
    val frame = sticker.frame?.takeIf { it.isVisible && sticker.hasImage } ?: return 0f
    val width = CanvasGeometry.toSurfaceWidth(box, sticker.width)
    // Border thickness scales with the shorter side so it is equal on all edges. With frame width
    // 0.05, a 200 px wide sticker and aspect ratio 2, the shorter side is 100 and the growth is 5
    // px.
    return frame.width * min(width, width / sticker.aspectRatio)
}

/** Paints one ink stroke scaled into [box]; skipped while the box has no area. */
private fun DrawScope.drawStroke(box: CanvasGeometry.Box, stroke: Stroke) {
    if (box.width <= 0f || box.height <= 0f) return
    drawIntoCanvas {
        val nativeCanvas = it.nativeCanvas
        val saved = nativeCanvas.save()
        // StrokePainter draws relative to the box origin and scales by the box size.
        nativeCanvas.translate(box.left, box.top)
        StrokePainter.paint(nativeCanvas, stroke, box.width, box.height)
        nativeCanvas.restoreToCount(saved)
    }
}

/** Decodes the bitmaps referenced by [paths] (imageId → file path). */
@Composable
private fun rememberStickerImages(paths: Map<String, String>): Map<String, ImageBitmap> =
    produceState(initialValue = emptyMap<String, ImageBitmap>(), paths) {
        // Decoding runs off the main thread, and paths that fail to decode are dropped from the
        // map.
        value = withContext(Dispatchers.IO) {
            paths.mapNotNull { (imageId, path) ->
                BitmapFactory.decodeFile(path)?.let { imageId to it.asImageBitmap() }
            }.toMap()
        }
    }.value
