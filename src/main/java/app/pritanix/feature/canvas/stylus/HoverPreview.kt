package app.pritanix.feature.canvas.stylus

import app.pritanix.domain.drawing.Tool

/**
 * Value equality lets an unchanged preview compare equal to the previous one.
 */
data class HoverPreview(
    val tool: Tool,
    val argb: Int,
    val width: Float,
)
