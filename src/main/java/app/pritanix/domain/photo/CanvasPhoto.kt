package app.pritanix.domain.photo

import app.pritanix.domain.drawing.CanvasAspectRatio

/** A photograph used as a page background, referenced by id. */
data class CanvasPhoto(val photoId: String, val widthPx: Int, val heightPx: Int) {
    /**
     * Positive sides keep gcd non-zero, so the divisions below never divide by zero.
     */
    init {
        require(widthPx > 0 && heightPx > 0) { "Photo dimensions must be positive." }
    }

    /** The photo's ratio in lowest terms - the shape the page it backgrounds must take. */
    val aspectRatio: CanvasAspectRatio
        get() {
            // E.g. 4000x3000: gcd 1000, ratio 4:3.
            val divisor = gcd(widthPx, heightPx)
            return CanvasAspectRatio(widthPx / divisor, heightPx / divisor)
        }

    private fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
}
