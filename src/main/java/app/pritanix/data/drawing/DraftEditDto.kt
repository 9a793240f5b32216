package app.pritanix.data.drawing

import kotlinx.serialization.Serializable

/**
 * Serializable form of a single draft edit. Only [type] is required; every other field
 * defaults to null or an empty list and is left out of the output while it holds that default.
 */
@Serializable
data class DraftEditDto(
    val type: String,
    val markId: String? = null,
    val erasedStrokes: List<ErasedStrokeDto> = emptyList(),
    val erasedStickers: List<ErasedStickerDto> = emptyList(),
    val liveSessionId: String? = null,
    val roomId: String? = null,
    val changedFrom: StickerDto? = null,
    val dismissed: List<String> = emptyList(),
)
