/*
 * Serializable record of one stroke: author, device, tool, ARGB colour, width and its points.
 */
package app.pritanix.data.drawing

import app.pritanix.data.revision.PointDto
import kotlinx.serialization.Serializable

/**
 * Input without brushVersion decodes with brushVersion set to 1.
 */
@Serializable
data class StrokeDto(
    val strokeId: String,
    val authorUserId: String,
    val authorDeviceId: String,
    val tool: String,
    val colorArgb: Int,
    val width: Float,
    val points: List<PointDto>,
    val brushVersion: Int = 1,
)
