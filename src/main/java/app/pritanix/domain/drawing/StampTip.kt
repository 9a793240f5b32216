package app.pritanix.domain.drawing

/**
 * The shape one stamp uses.
 */
enum class StampTip {
    /**
     * ROUND is the tip a procedural brush gets when none is given.
     */
    ROUND,
    SQUARE,
}
