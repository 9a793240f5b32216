package app.pritanix.data.drawing

import kotlinx.serialization.Serializable

/**
 * Background photo of a drawing, identified by `photoId`, with its pixel
 * dimensions.
 */
@Serializable
data class BackgroundDto(
    val photoId: String,
    val widthPx: Int,
    val heightPx: Int,
)
