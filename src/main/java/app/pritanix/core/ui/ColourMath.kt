package app.pritanix.core.ui

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Colour conversions shared by the colour picker and the canvas. Colours are packed ARGB ints,
 * hues are degrees in 0..360, and saturation, value and tone are fractions in 0..1.
 */
object ColourMath {
    /** The hue, saturation and value of [argb]; alpha is ignored. */
    fun argbToHsv(argb: Int): Triple<Float, Float, Float> {
        val r = ((argb shr 16) and 0xFF) / 255f
        val g = ((argb shr 8) and 0xFF) / 255f
        val b = (argb and 0xFF) / 255f
        val max = maxOf(r, g, b)
        val delta = max - minOf(r, g, b)
        val hue = when {
            delta == 0f -> 0f
            max == r -> 60f * (((g - b) / delta) % 6f)
            max == g -> 60f * ((b - r) / delta + 2f)
            else -> 60f * ((r - g) / delta + 4f)
        }
        return Triple((hue + 360f) % 360f, if (max == 0f) 0f else delta / max, max)
    }

    /** The opaque colour for [hue], [saturation] and [value]. */
    fun hsvToArgb(hue: Float, saturation: Float, value: Float): Int {
        val h = ((hue % 360f) + 360f) % 360f
        val c = value * saturation
        val x = c * (1f - abs((h / 60f) % 2f - 1f))
        val m = value - c
        val (r, g, b) = when ((h / 60f).toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        fun channel(v: Float) = ((v + m) * 255f).roundToInt().coerceIn(0, 255)
        return (0xFF shl 24) or (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
    }

    /**
     * The tone slider runs black (0) → the pure hue (0.5) → white (1): the lower half raises the
     * value at full saturation, the upper half lowers the saturation at full value.
     */
    fun toneToSaturationValue(tone: Float): Pair<Float, Float> {
        val t = tone.coerceIn(0f, 1f)
        return if (t <= 0.5f) 1f to t * 2f else (1f - t) * 2f to 1f
    }

    /**
     * The nearest tone for a saturation and value: colours darker than they are pale land on the
     * black half, the others on the white half.
     */
    fun saturationValueToTone(saturation: Float, value: Float): Float =
        if (value <= saturation) value.coerceIn(0f, 1f) / 2f else 1f - saturation.coerceIn(0f, 1f) / 2f

    /** "#RRGGBB" for [argb]. */
    fun toHex(argb: Int): String = String.format("#%06X", argb and 0xFFFFFF)

    /** The clockwise angle in degrees, 0..360, of the offset ([dx], [dy]) from 12 o'clock. */
    fun hueAt(dx: Float, dy: Float): Float {
        val degrees = Math.toDegrees(atan2(dx.toDouble(), -dy.toDouble())).toFloat()
        return (degrees + 360f) % 360f
    }

    /** Relative luminance (0 black .. 1 white) of [argb] in sRGB; alpha is ignored. */
    fun luminance(argb: Int): Double {
        fun linear(channel: Int): Double {
            val c = channel / 255.0
            return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * linear((argb shr 16) and 0xFF) +
            0.7152 * linear((argb shr 8) and 0xFF) +
            0.0722 * linear(argb and 0xFF)
    }
}
