package app.pritanix.domain.live

import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Tool

/**
 * One decoded live stroke operation.
 *
 * Points arrive as batches rather than one per sample. [Begin] opens a stroke, [Points] extends it, and
 * [End] or [Cancel] closes it.
 */
sealed interface LiveStrokeOperation {
    /**
     * Every operation carries the id, so Points, End and Cancel attach to the stroke that a Begin
     * with the same id opened.
     */
    val strokeId: String

    /**
     * Begin carries its own first batch of points, so a stroke can open and draw in one operation.
     */
    data class Begin(
        override val strokeId: String,
        val tool: Tool,
        val colorArgb: Int,
        val width: Float,
        val points: List<NormalizedPoint>,
        /** The brush recipe version the sender stamped on the stroke. */
        val brushVersion: Int = 1,
    ) : LiveStrokeOperation

    data class Points(
        override val strokeId: String,
        val points: List<NormalizedPoint>,
    ) : LiveStrokeOperation

    data class End(
        override val strokeId: String,
    ) : LiveStrokeOperation

    data class Cancel(
        override val strokeId: String,
    ) : LiveStrokeOperation
}
