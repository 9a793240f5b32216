package app.pritanix.feature.canvas

import androidx.annotation.StringRes
import app.pritanix.core.R

/**
 * The paper colours on offer. Any other colour is named as a custom paper.
 */
object PaperPalette {
    const val DEFAULT = 0xFF1B1B1F.toInt() // dark

    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val YELLOW = 0xFFFFF4C2.toInt()
    private const val GREEN = 0xFFDDF1E4.toInt()
    private const val BLUE = 0xFFDCE7FA.toInt()
    private const val PINK = 0xFFF6DCEB.toInt()
    /**
     * This order is the order the papers are offered in, default first.
     */
    val colours: List<Int> =
        listOf(
            DEFAULT,
            WHITE,
            YELLOW,
            GREEN,
            BLUE,
            PINK,
        )

    @StringRes
    fun nameOf(colour: Int): Int =
        when (colour) {
            // Matching is on the exact ARGB value, so a palette colour with other alpha is named
            // custom.
            DEFAULT -> R.string.paper_dark
            WHITE -> R.string.paper_white
            YELLOW -> R.string.paper_yellow
            GREEN -> R.string.paper_green
            BLUE -> R.string.paper_blue
            PINK -> R.string.paper_pink
            else -> R.string.paper_custom // a colour not in the palette
        }
}
