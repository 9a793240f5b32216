package app.pritanix.domain.drawing

/**
 * On-screen text placed on a drawing: a string plus a fixed set of styles.
 *
 * @param text The words to show.
 * @param font One of the fixed text styles.
 * @param textArgb Text colour as ARGB.
 * @param backgroundArgb Backdrop behind the text; null means transparent.
 */
data class WrittenText(
    val text: String,
    val font: TextFont = TextFont.CLASSIC,
    val textArgb: Int,
    val backgroundArgb: Int? = null,
)
