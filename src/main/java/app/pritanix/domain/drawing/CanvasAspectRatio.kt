package app.pritanix.domain.drawing

/** Width × height of the drawing surface, e.g. 3:4 portrait. */
data class CanvasAspectRatio(
    val width: Int,
    val height: Int,
) {
    /**
     * Positive components keep ratio finite and nonzero, which box divides by.
     */
    init {
        require(width > 0 && height > 0) { "Aspect ratio components must be positive." }
    }

    val ratio: Float get() = width.toFloat() / height.toFloat()

    companion object {
        val DEFAULT = CanvasAspectRatio(3, 4)
    }
}
