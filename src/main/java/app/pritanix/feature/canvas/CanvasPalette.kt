package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.Brushes
import app.pritanix.domain.drawing.Tool

import kotlin.math.ln
import kotlin.math.pow

/**
 * Paleta e régua de espessura da página — especificação pura, testável sem pincel:
 *  - A régua é logarítmica: a fração 0..1 mapeia a espessura renderizada de [MIN_RENDERED_WIDTH] a
 *    [MIN_RENDERED_WIDTH] * 45 ([MAX_RENDERED_WIDTH]); o fator do pincel divide o peso visível.
 *  - [colors]: as cores oferecidas, começando por [DEFAULT_COLOR].
 */
internal object CanvasPalette {
    const val DEFAULT_WIDTH = 0.012f

    /** Alcance renderizado do pincel: do traço mínimo ao mais espesso que a régua alcança. */
    const val MIN_RENDERED_WIDTH = 0.004f
    /**
     * This must stay MIN_RENDERED_WIDTH * 45, because widthAt and fractionOf use the literal 45
     * rather than this constant.
     */
    const val MAX_RENDERED_WIDTH = 0.18f

    const val DEFAULT_COLOR = 0xFF1B1B1F.toInt()

    /** Opacidade mínima admitida. */
    const val MIN_OPACITY = 0.03f

    val colors: List<Int> = listOf(
        0xFF1B1B1F.toInt(),
        0xFFE53935.toInt(),
        0xFFFB8C00.toInt(),
        0xFFFDD835.toInt(),
        0xFF43A047.toInt(),
        0xFF1E88E5.toInt(),
        0xFF8E24AA.toInt(),
        0xFF6D4C41.toInt(),
        0xFF9E9E9E.toInt(),
        0xFFF06292.toInt(),
        0xFFFFFFFF.toInt(),
    )

    /** Largura de [tool] cuja espessura renderizada corresponde à FRAÇÃO (0..1, escala log) da régua. */
    fun widthAt(tool: Tool, fraction: Float): Float {
        // Example: fraction 0 gives 0.004, and 1 gives 0.004 * 45 = 0.18. Fraction 0.5 gives 0.004
        // * 6.71, about 0.027.
        val rendered = MIN_RENDERED_WIDTH * 45f.pow(fraction.coerceIn(0f, 1f))
        // The stored width is the rendered width divided by the brush factor, so a factor of 2
        // stores half.
        return rendered / Brushes.current(tool).widthFactor
    }

    /** Posição da régua (0..1) para a largura [width] de [tool]; no mínimo renderizado ou abaixo, 0. */
    fun fractionOf(tool: Tool, width: Float): Float {
        val rendered = Brushes.current(tool).renderedWidth(width)
        if (rendered <= MIN_RENDERED_WIDTH) return 0f
        // This inverts widthAt, so rendered 0.18 maps to ln45 / ln45 = 1. Anything wider clamps to
        // 1.
        return (ln(rendered / MIN_RENDERED_WIDTH) / ln(45f)).coerceIn(0f, 1f)
    }
}
