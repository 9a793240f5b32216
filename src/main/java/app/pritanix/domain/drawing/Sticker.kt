package app.pritanix.domain.drawing

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * A sticker: one visual object in the drawing world, either raster or written text.
 */
data class Sticker(
    val stickerId: String,
    val authorUserId: String,
    val authorDeviceId: String,
    /** The image shown when [text] is null. */
    val imageId: String,
    /** Centre as fractions of the canvas. */
    val center: NormalizedPoint,
    /** Horizontal object size as a fraction of canvas width; 1 fills the canvas. */
    val width: Float,
    /** Rotation in degrees around [center]. */
    val rotationDegrees: Float = 0f,
    /** Image width divided by image height; must be positive. */
    val aspectRatio: Float,
    /** Written text content; null means image content. */
    val text: WrittenText? = null,
    /** The image frame, if any. */
    val frame: ImageFrame? = null,
) {
    /** True when the sticker shows an image rather than written text. */
    val hasImage: Boolean
        get() = text == null

    /** A canvas fill: an image at full width, upright and centred. */
    fun isCanvasFill(): Boolean =
        hasImage &&
            width == 1f &&
            rotationDegrees == 0f &&
            center.x == 0.5f &&
            center.y == 0.5f

    /** Height as a fraction of canvas HEIGHT: [width] counts canvas widths. */
    fun heightFraction(canvas: CanvasAspectRatio): Float = width / aspectRatio * (canvas.width.toFloat() / canvas.height)

    /**
     * Whether [point] falls on the sticker, taking its rotation into account.
     * [margin] widens both the width and the height equally.
     */
    fun covers(
        point: NormalizedPoint,
        canvas: CanvasAspectRatio,
        margin: Float = 0f,
    ): Boolean {
        val tall = canvas.height.toFloat() / canvas.width
        val dx = point.x - center.x
        // For example, on a 3:4 canvas, a dy of 0.1 canvas heights becomes about 0.133 canvas
        // widths.
        val dy = (point.y - center.y) * tall // in canvas widths, to compare with width
        val theta = Math.toRadians(rotationDegrees.toDouble())
        val c = cos(theta).toFloat()
        val s = sin(theta).toFloat()
        // The point in the sticker's own axes: rotating it by -theta lands on the unrotated box.
        val u = dx * c + dy * s
        val v = -dx * s + dy * c
        // The height limit is expressed in canvas widths, the same unit as v.
        return abs(u) <= width / 2f + margin && abs(v) <= width / aspectRatio / 2f + margin
    }

    fun movedBy(
        dx: Float,
        dy: Float,
    ): Sticker =
        copy(
            center =
                NormalizedPoint(
                    x = clamp(center.x + dx),
                    y = clamp(center.y + dy),
                ),
        )

    /**
     * Scales the width, kept within [MIN_WIDTH] and [MAX_WIDTH], and adds [rotation]
     * degrees to the rotation.
     */
    fun transformed(
        scale: Float,
        rotation: Float,
    ): Sticker =
        copy(
            width = (width * scale).coerceIn(MIN_WIDTH, MAX_WIDTH),
            rotationDegrees = normalizeDegrees(rotationDegrees + rotation),
        )

    /**
     * Only the centre is kept on the canvas, so the sticker's edges can still extend past it.
     */
    private fun clamp(value: Float): Float = value.coerceIn(0f, 1f)

    companion object {
        const val DEFAULT_WIDTH = 0.4f
        const val MIN_WIDTH = 0.05f
        const val MAX_WIDTH = 1.5f

        /** Wraps [degrees] into `[0, 360)`. */
        fun normalizeDegrees(degrees: Float): Float {
            // Kotlin's % keeps the sign of the dividend, so -30 stays -30 here and becomes 330
            // below. 360 becomes 0.
            val mod = degrees % 360f
            return if (mod < 0f) mod + 360f else mod
        }
    }

    init {
        // [heightFraction] and [covers] both divide by aspectRatio.
        require(aspectRatio > 0f) { "A sticker's aspect ratio must be positive." }
    }
}
