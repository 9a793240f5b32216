package app.pritanix.domain.drawing

/**
 * A stored sticker image and its pixel size.
 */
data class StickerImage(
    val imageId: String,
    val widthPx: Int,
    val heightPx: Int,
) {
    init {
        // Both sides must be above zero, so aspectRatio never divides by zero.
        require(widthPx > 0 && heightPx > 0) { "Sticker dimensions must be positive." }
    }

    /** Width divided by height. */
    val aspectRatio: Float get() = widthPx.toFloat() / heightPx
}
