package app.pritanix.domain.drawing

/**
 * One brush, in whatever terms suit the kind of brush it is.
 */
sealed interface StampSpec {

    /** Distance stamps advance along the path; must be positive. */
    val spacing: Float

    /** Fraction of opacity each stamp lays down. */
    val flow: Float

    /**
     * A brush built by arithmetic: the mark is where the stamps are and how they look.
     */
    data class Procedural(
        override val spacing: Float,
        override val flow: Float,
        val tip: StampTip = StampTip.ROUND,
        val hardness: Float = 1f,
        val roundness: Float = 1f,
        val angleDegrees: Float = 0f,
        val followsStroke: Boolean = false,
        val scatter: Float = 0f,
        val angleJitterDegrees: Float = 0f,
        val sizeJitter: Float = 0f,
        val flowJitter: Float = 0f,
    ) : StampSpec {

        /**
         * Runs on every construction, copy() included, so no procedural brush can hold
         * out-of-range values.
         */
        init {
            require(spacing > 0f) { "Stamps must advance along the path." }
            require(flow in 0f..1f && hardness in 0f..1f) { "Flow and hardness are fractions." }
            // Roundness lies in (0, 1]: one is allowed, zero is rejected.
            require(roundness in 0f..1f && roundness > 0f) { "Roundness is a fraction above zero." }
            require(sizeJitter in 0f..1f && flowJitter in 0f..1f) { "Jitters are fractions." }
            // Scatter and angle jitter have no upper bound, unlike the size and flow jitters.
            require(scatter >= 0f && angleJitterDegrees >= 0f) { "Jitters are not negative." }
        }

        companion object {
            const val STEADY_REACH = 3f
        }
    }
}
