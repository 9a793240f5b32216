package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.ColourPalette

/**
 * The palettes on screen and the index of the one currently shown.
 */
data class ShownPalette(val palettes: List<ColourPalette>, val index: Int) {
    /**
     * Throws when index is outside palettes; at() wraps instead, so turn -1 with 3 palettes gives
     * index 2.
     */
    val palette: ColourPalette get() = palettes[index]
    val count: Int get() = palettes.size

    /** The palette at `turn`, wrapped around the palette count. */
    fun at(turn: Int): ColourPalette =
        palettes[Math.floorMod(turn, count)]
}
