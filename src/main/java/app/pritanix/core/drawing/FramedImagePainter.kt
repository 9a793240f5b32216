package app.pritanix.core.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import app.pritanix.domain.drawing.ImageFrame
import kotlin.math.min

/**
 * Paints a captured image scaled to its destination, clipped to the frame's
 * corner radius and topped with a border ring — an [ImageFrame].
 * Without a visible frame it falls back to the plain, unclipped scale.
 */
object FramedImagePainter {
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun paint(
        canvas: Canvas,
        image: Bitmap,
        destination: RectF,
        frame: ImageFrame?,
    ) {
        if (frame == null || !frame.isVisible) {
            canvas.drawBitmap(image, null, destination, imagePaint)
            return
        }
        val shorter = min(destination.width(), destination.height())
        // corner is a fraction of half the shorter side. A 200×100 destination with corner 0.5
        // gets radius 25.
        val radius = frame.corner * shorter / 2f
        val photo =
            Path().apply {
                addRoundRect(destination, radius, radius, Path.Direction.CW)
            }
        // Clip the photo to the rounded rect, then paint it — inside the clip only.
        val clipped = canvas.save()
        canvas.clipPath(photo)
        canvas.drawBitmap(image, null, destination, imagePaint)
        // Restore before drawing the ring. The ring lies outside destination, so the photo clip
        // would hide it.
        canvas.restoreToCount(clipped)
        // Ring the edge: fill the band between the rect grown by the border width
        // and the photo rect, using an even-odd fill so the photo rect is a hole.
        val argb = frame.argb ?: return
        // Border width also scales with the shorter side. A width of 0.05 on a 200×100 rect gives
        // 5 px.
        val width = frame.width * shorter
        if (width <= 0f) return
        val outer =
            RectF(destination).apply {
                inset(-width, -width)
            }
        val ring =
            Path().apply {
                fillType = Path.FillType.EVEN_ODD
                // Outer corners grow by the border width so the band stays the same thickness
                // around curves. A square photo keeps square outer corners.
                addRoundRect(outer, if (radius <= 0f) 0f else radius + width, if (radius <= 0f) 0f else radius + width, Path.Direction.CW)
                addRoundRect(destination, radius, radius, Path.Direction.CW)
            }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = argb }
        canvas.drawPath(ring, paint)
    }
}
