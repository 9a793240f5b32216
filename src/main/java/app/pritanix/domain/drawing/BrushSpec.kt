package app.pritanix.domain.drawing

import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/** A brush, as data. Two instances are equal exactly when all their numbers are, which is
 * what gives [version] its meaning.
 *
 * New parameter → give it a default and existing versions do not change: strokes replay
 * with the brush they were drawn with. */
data class BrushSpec(
    val tool: Tool,
    /** Part of the replay contract; see [app.pritanix.domain.drawing.Stroke.brushVersion]. Starts at 1. */
    val version: Int,
    val name: String,
    val paint: BrushPaint,
    val defaultWidth: Float,
    val widthFactor: Float,
    /** This brush's own, applied over the colour's alpha. */
    val opacity: Float,
    val cap: BrushCap,
    /** Null is the default: the ribbon is the stroke. A brush with a grain sets it. */
    val stamp: StampSpec? = null,
    /** How pressure, speed and tilt vary along a stroke. Defaults to [DynamicsSpec.NONE];
     * only a brush with a [stamp] may set any. */
    val dynamics: DynamicsSpec = DynamicsSpec.NONE,
    val smoothing: Smoothing? = null,
    /** The opacity this brush starts at. */
    val defaultOpacity: Float = 1f,
) {
    /**
     * These checks run whenever a spec is built, copies included, so a bad entry in Brushes fails
     * as soon as Brushes is first used.
     */
    init {
        require(version >= 1) { "Brush versions start at 1." }
        require(widthFactor > 0f) { "A brush must draw at a positive width." }
        require(opacity in 0f..1f) { "Opacity is a fraction." }
        require(defaultOpacity in 0f..1f) { "Opacity is a fraction." }
        // Dynamics only shape stamps; without a stamp the ribbon is the stroke.
        require(stamp != null || dynamics == DynamicsSpec.NONE) {
            "Dynamics shape stamps; a plain line has none to shape."
        }
    }

    /** The width a stroke is actually drawn at: what is stored, scaled by the brush. */
    fun renderedWidth(storedWidth: Float): Float = widthFactor * storedWidth

    /** The colour the stroke is painted in: [colorArgb] under this brush's alpha. Opaque
     * brushes return it untouched. */
    fun renderedArgb(colorArgb: Int): Int {
        // Skipping the arithmetic keeps an opaque brush's colour exactly as given.
        if (opacity >= 1f) return colorArgb
        // ushr keeps a high alpha from reading as negative. For example, alpha 255 at opacity .35
        // gives 89.25, which is stored as 89.
        val alpha = ((colorArgb ushr 24) * opacity).roundToInt().coerceIn(0, 255)
        // Only the alpha byte changes; red, green and blue pass through.
        return (alpha shl 24) or (colorArgb and 0x00FFFFFF)
    }
}
