package app.pritanix.data.revision

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import app.pritanix.core.drawing.FramedImagePainter
import app.pritanix.core.drawing.StrokePainter
import app.pritanix.core.drawing.TextPainter
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.Sticker
import java.io.ByteArrayOutputStream
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Renders revision surfaces to WebP.
 *
 * Two surfaces:
 * - the **overlay** — every mark on a transparent canvas, [LONG_EDGE_PX] on the long
 *   edge, [WEBP_QUALITY] lossy.
 * - the **composite** — the background plus every mark.
 */
@Singleton
class RevisionRenderer @Inject constructor() {

    /** The overlay surface: marks over transparency. */
    fun renderOverlay(
        aspectRatio: CanvasAspectRatio,
        marks: List<Mark>,
        images: Map<String, ByteArray> = emptyMap(),
    ): ByteArray {
        val bitmap = blank(aspectRatio)
        paint(Canvas(bitmap), marks, images, bitmap.width, bitmap.height)
        return toWebp(bitmap)
    }

    /**
     * The composite surface: [paperArgb] (or white), then the image at [backgroundPath]
     * if it decodes, under the drawn marks.
     */
    fun renderComposite(
        aspectRatio: CanvasAspectRatio,
        backgroundPath: String?,
        marks: List<Mark>,
        images: Map<String, ByteArray> = emptyMap(),
        paperArgb: Int? = null,
    ): ByteArray {
        val bitmap = blank(aspectRatio)
        val canvas = Canvas(bitmap)
        // Paper fills first so the composite is opaque, while the overlay stays transparent.
        canvas.drawColor(paperArgb ?: Color.WHITE)
        if (backgroundPath != null) {
            // A missing or undecodable file yields null, and only the paper colour stays under the
            // marks.
            BitmapFactory.decodeFile(backgroundPath)?.let { background ->
                canvas.drawBitmap(
                    background,
                    Rect(0, 0, background.width, background.height),
                    Rect(0, 0, bitmap.width, bitmap.height),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
            }
        }
        paint(canvas, marks, images, bitmap.width, bitmap.height)
        return toWebp(bitmap)
    }

    /**
     * Paints the marks back in insertion order: ink through [StrokePainter], text stickers
     * through [TextPainter], image stickers through [FramedImagePainter]. Image stickers
     * whose bytes are missing or don't decode are skipped.
     */
    private fun paint(
        canvas: Canvas,
        marks: List<Mark>,
        images: Map<String, ByteArray>,
        width: Int,
        height: Int,
    ) {
        // List order is paint order, so later marks cover earlier ones.
        for (mark in marks) {
            when (mark) {
                is Mark.Ink -> StrokePainter.paint(canvas, mark.stroke, width.toFloat(), height.toFloat())
                is Mark.Image -> {
                    // Text takes priority, so a sticker with text never uses image bytes.
                    if (mark.sticker.text != null) {
                        TextPainter.paint(canvas, mark.sticker, width.toFloat(), height.toFloat())
                    } else {
                        // Skips only this sticker and moves on to the next mark.
                        val bytes = images[mark.sticker.stickerId] ?: continue
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: continue
                        drawSticker(canvas, mark.sticker, bitmap, width, height)
                    }
                }
            }
        }
    }

    private fun drawSticker(canvas: Canvas, sticker: Sticker, image: Bitmap, width: Int, height: Int) {
        val drawnWidth = sticker.width * width
        // Height comes from the sticker's own aspect ratio, not the canvas height, so the image
        // keeps its proportions on any paper. For example, width 0.25 on a 1536 px canvas gives
        // 384 px, and aspect ratio 2 gives 192 px.
        val drawnHeight = drawnWidth / sticker.aspectRatio
        // The center is normalized per axis: x scales by width and y by height.
        val centerX = sticker.center.x * width
        val centerY = sticker.center.y * height
        val saved = canvas.save()
        canvas.rotate(sticker.rotationDegrees, centerX, centerY)
        FramedImagePainter.paint(
            canvas,
            image,
            RectF(
                centerX - drawnWidth / 2f,
                centerY - drawnHeight / 2f,
                centerX + drawnWidth / 2f,
                centerY + drawnHeight / 2f,
            ),
            sticker.frame,
        )
        // Undoes the rotation so later marks are not drawn rotated.
        canvas.restoreToCount(saved)
    }

    /** A blank bitmap with the paper's aspect ratio at the canonical long edge. */
    private fun blank(aspectRatio: CanvasAspectRatio): Bitmap {
        val longEdge = LONG_EDGE_PX
        val (width, height) = if (aspectRatio.ratio >= 1f) {
            // The ratio is width over height, so ratio 1.5 gives 1536 × 1024. The floor of 1 keeps
            // createBitmap from getting a zero dimension when the ratio is extreme.
            longEdge to (longEdge / aspectRatio.ratio).toInt().coerceAtLeast(1)
        } else {
            (longEdge * aspectRatio.ratio).toInt().coerceAtLeast(1) to longEdge
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }

    private fun toWebp(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(webpFormat, WEBP_QUALITY, out)
        return out.toByteArray()
    }

    // Lossy WEBP needs API 30; older releases fall back to the deprecated WEBP format.
    private val webpFormat: Bitmap.CompressFormat
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP
        }

    private companion object {
        /** The long edge of a rendered surface, in pixels. */
        const val LONG_EDGE_PX = 1536
        /** WebP quality of a rendered surface. */
        const val WEBP_QUALITY = 85
    }
}
