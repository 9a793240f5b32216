package app.pritanix.data.drawing

import kotlinx.serialization.Serializable

/** A sticker placed on a drawing. */
@Serializable
data class StickerDto(
    val stickerId: String,
    val authorUserId: String,
    val authorDeviceId: String,
    val imageId: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val rotationDegrees: Float,
    val aspectRatio: Float,
    /** Optional text on the sticker — null when there is none. */
    val text: WrittenTextDto? = null,
    /** Optional frame around the sticker's image — null = none. */
    val frame: ImageFrameDto? = null,
)
