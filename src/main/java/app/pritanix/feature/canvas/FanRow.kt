package app.pritanix.feature.canvas

/**
 * The rows of the fan that piles up above the thumb.
 */
internal enum class FanRow(
    /** Half the row's height in the pile. */
    val half: Float,
    /** The clear space above the row when it is the top one. */
    val topMargin: Float = 30f,
) {
    /** Write only. */
    FONTS(half = 35f, topMargin = 44f),

    /**
     * Write only.
     */
    BOX_COLOUR(half = 29f),

    /** Write only. */
    TEXT_COLOUR(half = 29f),

    /** Brush tools. */
    INK(half = 35f),

    /** Image only. */
    BORDER_COLOUR(half = 35f),

    SIZE(half = 27f),
    OPACITY(half = 27f),
    BOX_OPACITY(half = 27f),
    BORDER_WIDTH(half = 27f),
    CORNER_RADIUS(half = 27f);

    val isPalette get() = this == BOX_COLOUR || this == TEXT_COLOUR || this == INK || this == BORDER_COLOUR

    /**
     * Any row that is neither a palette nor FONTS counts as a slider, including new ones.
     */
    val isSlider get() = !isPalette && this != FONTS
}
