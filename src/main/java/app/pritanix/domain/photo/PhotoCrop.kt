package app.pritanix.domain.photo

import app.pritanix.domain.drawing.CanvasAspectRatio
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Which part of a photo the page frames.
 *
 * Everything is a **fraction**, not pixels: the crop belongs to the photo independent of how big
 * it happens to be on screen. A crop captured at one display size must land in the same place at
 * another.
 */
data class PhotoCrop(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    /** The shape the picked region is fitted into. */
    val aspect: CanvasAspectRatio = CanvasAspectRatio.DEFAULT,
) {
    init {
        require(left in 0f..1f && top in 0f..1f && right in 0f..1f && bottom in 0f..1f) {
            "A crop is a fraction of the photo."
        }
        require(right > left && bottom > top) { "A crop must have an area." }
    }

    /**
     * The same crop, in pixels of the stored image.
     *
     * The kept region is the box of [aspect] centred in the crop - sized to the largest such box
     * that fits both the crop rectangle and [widthPx] x [heightPx].
     */
    fun pixels(widthPx: Int, heightPx: Int): PixelRect {
        // E.g. 4:3 over a full 1000x700 crop: unit = floor(min(250, 233.3)) = 233, box 932x699 at
        // x = 34.
        val x0 = left * widthPx
        val y0 = top * heightPx
        val w = (right - left) * widthPx
        val h = (bottom - top) * heightPx
        // A whole number of ratio units, at least one.
        val unit = floor(minOf(w / aspect.width, h / aspect.height)).toInt().coerceAtLeast(1)
        // On a tiny image the minimum unit can overshoot; clamping keeps the box inside, though
        // its ratio may then differ from aspect.
        val outW = (aspect.width * unit).coerceAtMost(widthPx)
        val outH = (aspect.height * unit).coerceAtMost(heightPx)
        // Rounding can push the box one pixel past the edge; the range is never empty because outW
        // <= widthPx.
        val x = (x0 + (w - outW) / 2f).roundToInt().coerceIn(0, widthPx - outW)
        val y = (y0 + (h - outH) / 2f).roundToInt().coerceIn(0, heightPx - outH)
        return PixelRect(x = x, y = y, width = outW, height = outH)
    }

    /** An integer pixel rectangle within a photo. */
    data class PixelRect(val x: Int, val y: Int, val width: Int, val height: Int)

    companion object {
        /** How far a background may be zoomed in. */
        const val MAX_ZOOM = 5f

        /**
         * The crop you would get by zooming a picture in an editor: [zoom] >= 1 scales the picture
         * about its centre, and [centreX]/[centreY] move the view across it.
         *
         * [aspect] is the shape the crop is fitted to.
         */
        fun framing(
            widthPx: Int,
            heightPx: Int,
            zoom: Float = 1f,
            centreX: Float = 0.5f,
            centreY: Float = 0.5f,
            aspect: CanvasAspectRatio = CanvasAspectRatio.DEFAULT,
        ): PhotoCrop {
            // A zoom below 1 would make the box larger than the image.
            val z = zoom.coerceIn(1f, MAX_ZOOM)
            val photo = widthPx.toFloat() / heightPx
            val frame = aspect.width.toFloat() / aspect.height
            // The largest box of the target shape that fits the image, in image fractions.
            val baseW = if (photo > frame) frame / photo else 1f
            val baseH = if (photo > frame) 1f else photo / frame
            val w = baseW / z
            val h = baseH / z
            // Keep the box inside the image.
            val cx = centreX.coerceIn(w / 2f, 1f - w / 2f)
            val cy = centreY.coerceIn(h / 2f, 1f - h / 2f)
            // Clamping again absorbs float rounding that the init checks would reject.
            return PhotoCrop(
                (cx - w / 2f).coerceIn(0f, 1f),
                (cy - h / 2f).coerceIn(0f, 1f),
                (cx + w / 2f).coerceIn(0f, 1f),
                (cy + h / 2f).coerceIn(0f, 1f),
                aspect,
            )
        }
    }
}
