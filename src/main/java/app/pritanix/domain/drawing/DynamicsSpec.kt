package app.pritanix.domain.drawing

/**
 * The dynamics a particular renderer declares.
 *
 * Size and flow are interpolated between their minimum and maximum by an intensity. With the
 * defaults both stay at `1` whatever the intensity.
 */
data class DynamicsSpec(
    val minSize: Float = 1f,
    val maxSize: Float = 1f,
    val minFlow: Float = 1f,
    val maxFlow: Float = 1f,
    val fastSpeed: Float = 1.5f,
    val speed: SpeedResponse = SpeedResponse.SLOW_IS_HEAVY,
    /**
     * How many milliseconds the speed takes to settle.
     */
    val speedSettleMillis: Float = 0f,
    /**
     * The most a stroke's end may taper.
     */
    val maxTaper: Float = 0f,
) {
    /**
     * With minSize above zero, every size for an intensity between 0 and 1 stays positive.
     */
    init {
        require(minSize > 0f && maxSize >= minSize) { "Sizes are positive and ordered." }
        require(minFlow in 0f..1f && maxFlow in minFlow..1f) { "Flows are ordered fractions." }
        require(fastSpeed > 0f) { "A speed of zero is not fast." }
    }

    /**
     * Intensity 0 gives minSize and 1 gives maxSize. For example, 0.5..1.5 at 0.5 gives 1.0.
     */
    fun size(intensity: Float): Float = minSize + (maxSize - minSize) * intensity

    fun flow(intensity: Float): Float = minFlow + (maxFlow - minFlow) * intensity

    companion object {
        val NONE = DynamicsSpec()
    }
}
