package app.pritanix.domain.drawing

/**
 * One continuous mark, from the moment the tip touches a surface to the moment
 * it lifts.
 */
data class Stroke(
    val strokeId: String,
    val authorUserId: String,
    val authorDeviceId: String,
    val tool: Tool,
    val colorArgb: Int,
    val width: Float,
    val points: List<NormalizedPoint>,
    val brushVersion: Int = 1,
) {
    init {
        // A stroke with zero or negative width is rejected when it is constructed.
        require(width > 0f) { "Stroke width must be positive." }
        // brushVersion counts from 1, which is also the default.
        require(brushVersion >= 1) { "Brush versions start at 1." }
    }

    /** Whether this stroke has no points. */
    fun isEmpty(): Boolean = points.isEmpty()
}
