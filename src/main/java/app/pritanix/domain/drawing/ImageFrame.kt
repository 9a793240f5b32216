package app.pritanix.domain.drawing

import kotlin.math.abs

/**
 * The frame drawn around an image.
 *
 * [argb] is the frame's colour, if any. [width] is a fraction between 0 and [MAX_WIDTH], and
 * [corner] a fraction between 0 and 1.
 */
data class ImageFrame(
    val argb: Int? = null,
    val width: Float = 0f,
    val corner: Float = 0f,
) {
    init {
        require(width in 0f..MAX_WIDTH) { "A frame's width must be between 0 and $MAX_WIDTH." }
        require(corner in 0f..1f) { "A frame's corner must be between 0 and 1." }
    }

    /**
     * A rounded corner alone makes the frame visible, even with no colour.
     */
    val isVisible: Boolean get() = (argb != null && width > 0f) || corner > 0f

    companion object {
        /**
         * The widest band a frame is allowed.
         */
        const val MAX_WIDTH = 0.25f

        /**
         * NaN and infinities fail the finite check and become 0. Other values are clamped, so the
         * constructor's checks never throw. For example, a width of 0.4 becomes 0.25.
         */
        fun of(argb: Int?, width: Float, corner: Float): ImageFrame? =
            ImageFrame(
                argb = argb,
                width = width.takeIf { abs(it) <= Float.MAX_VALUE }?.coerceIn(0f, MAX_WIDTH) ?: 0f,
                corner = corner.takeIf { abs(it) <= Float.MAX_VALUE }?.coerceIn(0f, 1f) ?: 0f,
            )
            // `null` when the frame would draw nothing.
            .takeIf { it.isVisible }
    }
}
