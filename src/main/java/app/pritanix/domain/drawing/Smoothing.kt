package app.pritanix.domain.drawing

/**
 * How much the smoothing may blur a stroke, in terms of time rather than pixels.
 *
 * [sigmaMillis] is the width (σ) of the time window the path is smoothed over; it must be positive.
 */
data class Smoothing(val sigmaMillis: Float) {
    init {
        // A zero or negative σ is rejected here, so every instance has a usable window.
        require(sigmaMillis > 0) { "A window has some width." }
    }

    companion object {
        /** A light smoothing. */
        val LIGHT = Smoothing(sigmaMillis = 8f)

        /** A strong smoothing. */
        val STRONG = Smoothing(sigmaMillis = 16f)
    }
}
