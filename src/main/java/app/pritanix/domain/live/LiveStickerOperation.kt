/*
 * Models the two sticker changes a live session carries, placing and withdrawing, both keyed by
 * stickerId.
 */
package app.pritanix.domain.live

import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.WrittenText

/** A sticker change in a live session: placing or withdrawing a sticker. */
sealed interface LiveStickerOperation {
    val stickerId: String
    /**
     * Place carries position, size, rotation and aspect ratio; text and frame default to null, so
     * a plain image needs neither.
     */
    data class Place(
        override val stickerId: String,
        val imageId: String,
        val center: NormalizedPoint,
        val width: Float,
        val rotationDegrees: Float,
        val aspectRatio: Float,
        val text: WrittenText? = null,
        val frame: ImageFrame? = null,
    ) : LiveStickerOperation
    data class Withdraw(override val stickerId: String) : LiveStickerOperation
}
