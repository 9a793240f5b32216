package app.pritanix.feature.canvas

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import app.pritanix.core.drawing.StrokePainter
import app.pritanix.core.drawing.TextPainter
import app.pritanix.domain.drawing.BrushPaint
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.brush
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Renders the canvas marks to a bitmap and flood-fills the region at a tap,
 * returning the filled region as a PNG.
 *
 * The bitmap is oriented like the rendered canvas and sized to
 * [LONG_EDGE_PX] on the long edge.
 */
object FillRaster {
    private const val LONG_EDGE_PX = 1536

    // Fraction of the long edge used as the flood fill's gap tolerance.
    private const val GAP_TOLERANCE_FRACTION = 0.002f

    // Ink alpha at or above which a pixel counts as solid line coverage;
    // lower non-zero alpha counts as fringe.
    private const val SOLID_ALPHA = 128

    /**
     * Paints [marks] over white, flood-fills the region at [tap] and returns
     * a PNG holding only that region in [colorArgb], with line art
     * composited on top. Null when the flood fill yields no region.
     */
    fun renderRegionPng(
        marks: List<Mark>,
        aspectRatio: CanvasAspectRatio,
        stickerPaths: Map<String, String>,
        tap: NormalizedPoint,
        colorArgb: Int,
    ): ByteArray? {
        val ratio = aspectRatio.ratio
        val width: Int
        val height: Int
        if (ratio >= 1f) {
            width = LONG_EDGE_PX
            // The long edge is fixed at 1536. For a ratio of 4/3, the height is 1536 / (4/3) =
            // 1152.
            height = (LONG_EDGE_PX / ratio).roundToInt().coerceAtLeast(1)
        } else {
            height = LONG_EDGE_PX
            width = (LONG_EDGE_PX * ratio).roundToInt().coerceAtLeast(1)
        }
        // 1536 × 0.002 = 3.072, so the gap tolerance is 3 px and the closing radius is 4 px. The
        // at-least-1 floor keeps both positive.
        val gap = (LONG_EDGE_PX * GAP_TOLERANCE_FRACTION).roundToInt().coerceAtLeast(1)
        val scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val sceneCanvas = Canvas(scene)
        // A white base gives untouched canvas one uniform colour for the flood fill to spread
        // through.
        sceneCanvas.drawColor(android.graphics.Color.WHITE)
        paintMarks(sceneCanvas, marks, width, height, aspectRatio, stickerPaths)
        // Coverage of line-brush ink; null when there is none.
        val ink = renderInkCoverage(marks, width, height)
        val pixels = IntArray(width * height)
        scene.getPixels(pixels, 0, width, 0, 0, width, height)
        // The tap is normalised, so x = 1.0 maps to width. The clamp keeps the start on the last
        // column.
        val startX = (tap.x * width).toInt().coerceIn(0, width - 1)
        val startY = (tap.y * height).toInt().coerceIn(0, height - 1)
        val solid = ink?.solid
        val mask = FloodFill.region(
            pixels,
            solid,
            width,
            height,
            startX,
            startY,
            colorArgb,
            gapTolerancePx = gap,
            growBackPx = gap + 1,
            fringe = ink?.fringe,
        )
        // The pixels were already copied out, so the scene can be freed here, before the null
        // return, on both paths.
        scene.recycle()
        if (mask == null) return null
        // With line art, the region is widened toward the line centres.
        val band = ink?.let { FloodFill.towardLineCentres(mask, it.solid, width, height) }
        // Line art is composited over the fill.
        val lines = if (ink == null) null else renderLines(marks, width, height)
        // Pixels outside the region stay 0, which is fully transparent in the PNG.
        val filled = IntArray(pixels.size)
        for (i in mask.indices) {
            // && binds tighter than ||, so a pixel is filled when it is in the mask or, when a
            // band exists, in the band.
            if (mask[i] || band != null && band[i]) {
                filled[i] = if (lines == null) colorArgb else over(lines[i], colorArgb)
            }
        }
        val region = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        region.setPixels(filled, 0, width, 0, 0, width, height)
        // PNG is lossless, so the quality value is ignored.
        val bytes = ByteArrayOutputStream().use { out ->
            region.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.toByteArray()
        }
        region.recycle()
        return bytes
    }

    /** Source-over composite of [top] onto [bottom]. */
    private fun over(top: Int, bottom: Int): Int {
        val ta = (top ushr 24) / 255f
        // A transparent top returns the bottom unchanged. Past this point outA > 0, so the
        // division in channel is defined.
        if (ta == 0f) return bottom
        // Bottom alpha is weighted by what the top lets through. With 50% black over opaque red,
        // ta ≈ 0.502 and ba ≈ 0.498, so outA = 1 and red ≈ 127.
        val ba = (bottom ushr 24) / 255f * (1f - ta)
        val outA = ta + ba
        val a = (255f * outA).roundToInt().coerceIn(0, 255)
        fun channel(shift: Int): Int {
            val v = ((top shr shift) and 0xFF) * ta + ((bottom shr shift) and 0xFF) * ba
            return (v / outA).roundToInt().coerceIn(0, 255)
        }
        return (a shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    /**
     * Line-brush ink coverage: [solid] where alpha is at least
     * [SOLID_ALPHA], [fringe] where it is lower but non-zero.
     */
    private class InkCoverage(val solid: BooleanArray, val fringe: BooleanArray)

    /** Null when the marks hold no line-brush strokes. */
    private fun renderInkCoverage(marks: List<Mark>, width: Int, height: Int): InkCoverage? {
        val lines = marks.filterIsInstance<Mark.Ink>()
            .map { it.stroke }
            .filter { it.brush.paint == BrushPaint.LINE }
        if (lines.isEmpty()) return null
        val probe = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val probeCanvas = Canvas(probe)
        /**
         * Strokes are painted in black whatever their colour, so only alpha decides coverage.
         */
        for (line in lines) StrokePainter.paint(probeCanvas, line, width.toFloat(), height.toFloat(), android.graphics.Color.BLACK)
        val pixels = IntArray(width * height)
        probe.getPixels(pixels, 0, width, 0, 0, width, height)
        probe.recycle()
        val solid = BooleanArray(pixels.size)
        val fringe = BooleanArray(pixels.size)
        for (i in pixels.indices) {
            // Alpha 128..255 counts as solid and 1..127 as fringe. Alpha 0 sets neither.
            when (pixels[i] ushr 24) {
                in SOLID_ALPHA..255 -> solid[i] = true
                in 1..SOLID_ALPHA - 1 -> fringe[i] = true
            }
        }
        return InkCoverage(solid, fringe)
    }

    /**
     * Line-brush strokes alone, in their own colours on a transparent
     * bitmap; image marks are skipped.
     */
    private fun renderLines(marks: List<Mark>, width: Int, height: Int): IntArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (mark in marks) {
            if (mark !is Mark.Ink) continue
            val stroke = mark.stroke ?: continue
            if (stroke.brush.paint != BrushPaint.LINE) continue
            StrokePainter.paint(canvas, stroke, width.toFloat(), height.toFloat())
        }
        val out = IntArray(width * height)
        bitmap.getPixels(out, 0, width, 0, 0, width, height)
        bitmap.recycle()
        return out
    }

    private fun paintMarks(
        canvas: Canvas,
        marks: List<Mark>,
        width: Int,
        height: Int,
        aspectRatio: CanvasAspectRatio,
        stickerPaths: Map<String, String>,
    ) {
        // Marks paint in list order, so later marks cover earlier ones.
        for (mark in marks) {
            when (mark) {
                is Mark.Ink -> StrokePainter.paint(canvas, mark.stroke, width.toFloat(), height.toFloat())
                is Mark.Image ->
                    if (mark.sticker.text != null) {
                        TextPainter.paint(canvas, mark.sticker, width.toFloat(), height.toFloat())
                    } else {
                        drawSticker(canvas, mark.sticker, width, height, aspectRatio, stickerPaths)
                    }
            }
        }
    }

    /** Draws a file-backed sticker; skipped when its path is unknown or the file fails to decode. */
    private fun drawSticker(
        canvas: Canvas,
        sticker: Sticker,
        width: Int,
        height: Int,
        aspectRatio: CanvasAspectRatio,
        stickerPaths: Map<String, String>,
    ) {
        val path = stickerPaths[sticker.imageId] ?: return
        val image = runCatching { BitmapFactory.decodeFile(path) }.getOrNull() ?: return
        val cx = sticker.center.x * width
        val cy = sticker.center.y * height
        val w = sticker.width * width
        val h = sticker.heightFraction(aspectRatio) * height
        val dst = RectF(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        // Save and restore confine the rotation to this sticker.
        canvas.save()
        canvas.rotate(sticker.rotationDegrees, cx, cy)
        canvas.drawBitmap(image, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
        canvas.restore()
        image.recycle()
    }

}
