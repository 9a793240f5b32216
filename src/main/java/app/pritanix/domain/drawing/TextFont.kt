package app.pritanix.domain.drawing

/**
 * The fonts the text tool can use.
 */
enum class TextFont {
    /**
     * Wire numbers follow declaration order. Add new fonts only at the end, because reordering
     * changes every later number.
     */
    CLASSIC,
    STRONG,
    MODERN,
    SERIF,
    TYPEWRITER,
    SCRIPT,
    HANDWRITTEN,
    NEAT,
    ROUNDED,
    RETRO,
    TALL,
    PIXEL,
    SKETCH,
    BLOCK,
    GROOVY,
    ;

    /** The number that represents this font on the wire: its position, counted from 1. */
    val wire: Int get() = ordinal + 1

    companion object {
        /** An unknown number maps to [CLASSIC]. */
        fun fromWire(number: Int): TextFont = entries.getOrNull(number - 1) ?: CLASSIC
    }
}
