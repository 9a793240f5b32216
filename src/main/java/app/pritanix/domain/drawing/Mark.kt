package app.pritanix.domain.drawing

/**
 * One drawn mark: a stroke of ink, or a sticker.
 */
sealed interface Mark {
    /**
     * Mark is sealed, so a `when` covering Image and Ink needs no else branch.
     */
    data class Image(val sticker: Sticker) : Mark

    data class Ink(val stroke: Stroke) : Mark
}
