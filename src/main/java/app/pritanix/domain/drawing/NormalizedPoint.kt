package app.pritanix.domain.drawing

/**
 * One sample of a stroke in normalized page coordinates. [pressure] and [timeOffsetMillis] are optional, for devices
 * that don't report them.
 */
data class NormalizedPoint(
    val x: Float,
    val y: Float,
    val pressure: Float? = null,
    val timeOffsetMillis: Int? = null,
)
