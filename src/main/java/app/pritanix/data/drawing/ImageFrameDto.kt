/*
 * Serializable frame values where argb defaults to null, so decoding accepts input without it.
 */
package app.pritanix.data.drawing

import kotlinx.serialization.Serializable

@Serializable
data class ImageFrameDto(
    val argb: Int? = null,
    val width: Float,
    val corner: Float,
)
