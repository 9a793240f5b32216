/*
 * Serializable record pairing an integer index with a StickerDto for kotlinx.serialization.
 */
package app.pritanix.data.drawing

import kotlinx.serialization.Serializable

@Serializable
data class ErasedStickerDto(
    val index: Int,
    val sticker: StickerDto,
)
