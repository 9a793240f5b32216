package app.pritanix.domain.drawing

/**
 * Whether fast is heavy or slow is heavy.
 */
enum class SpeedResponse {
    /** Slow strokes draw heavier. */
    SLOW_IS_HEAVY,

    /** Fast strokes draw heavier. */
    FAST_IS_HEAVY,
}
