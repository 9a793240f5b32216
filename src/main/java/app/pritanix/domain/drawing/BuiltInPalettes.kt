/*
 * Defines four fixed palettes, each filling all eleven of its slots with opaque ARGB colours,
 * keyed by the id constants and marked as built-in.
 */
package app.pritanix.domain.drawing

object BuiltInPalettes {

    const val NIBI = "nibi"
    const val PASTEL = "pastel"
    const val EARTH = "earth"
    const val NEON = "neon"

    /** The four built-in palettes. */
    val all: List<ColourPalette> = listOf(
        palette(NIBI, 0xFF1B1B1F, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5,
            0xFF8E24AA, 0xFF6D4C41, 0xFF9E9E9E, 0xFFF06292, 0xFFFFFFFF),
        palette(PASTEL, 0xFFF8BBD0, 0xFFFFCDD2, 0xFFFFE0B2, 0xFFFFF9C4, 0xFFDCEDC8, 0xFFC8E6C9,
            0xFFB2EBF2, 0xFFBBDEFB, 0xFFC5CAE9, 0xFFE1BEE7, 0xFFF5F5F5),
        palette(EARTH, 0xFF3E2723, 0xFF6D4C41, 0xFFA1887F, 0xFFD7CCC8, 0xFF8D6E63, 0xFFBF360C,
            0xFFE65100, 0xFFC0A060, 0xFF827717, 0xFF33691E, 0xFF4E6E5D),
        palette(NEON, 0xFFFF1744, 0xFFFF4081, 0xFFE040FB, 0xFF7C4DFF, 0xFF3D5AFE, 0xFF00B0FF,
            0xFF1DE9B6, 0xFF00E676, 0xFFC6FF00, 0xFFFFEA00, 0xFFFF9100),
    )

    /**
     * Hex literals with a 0xFF alpha exceed the Int range, so they arrive as Long; toInt keeps the
     * low 32 bits, so 0xFFFFFFFF becomes -1 with unchanged ARGB bits.
     */
    private fun palette(id: String, vararg colours: Long) =
        ColourPalette(id, colours.map(Long::toInt), builtIn = true)
}
