package app.pritanix.data.drawing

import kotlinx.serialization.Serializable

/**
 * Versioned JSON façade for the drawing draft: the pending and committed
 * strokes, the background, the live-session ids, the placed stickers and
 * their visual order, the cleared section and the persisted undo history.
 *
 * Every key except the aspect size and [pending] has a default, so payloads
 * that lack the later keys still decode.
 */
@Serializable
data class DraftEnvelopeDto(
    val version: Int = 4,
    val aspectWidth: Int,
    val aspectHeight: Int,
    val pending: List<StrokeDto>,
    val committed: List<StrokeDto> = emptyList(),
    val background: BackgroundDto? = null,
    val backgroundColour: Int? = null,
    val liveSessionId: String? = null,
    val roomId: String? = null,
    // Placed sticker marks; absent keys decode to empty.
    val pendingStickers: List<StickerDto> = emptyList(),
    val committedStickers: List<StickerDto> = emptyList(),
    // The visual order of the placed items as ids.
    val editOrder: List<String> = emptyList(),
    // The cleared section: its strokes, stickers and visual order.
    val clearedStrokes: List<StrokeDto> = emptyList(),
    val clearedStickers: List<StickerDto> = emptyList(),
    val clearedOrder: List<String> = emptyList(),
    // The session ids of the cleared section; null when untracked.
    val clearedLiveSessionId: String? = null,
    val clearedRoomId: String? = null,
    // Persisted undo/redo history and its reconcile markers; absent keys
    // decode to empty.
    val undoLog: List<DraftEditDto> = emptyList(),
    val dismissed: List<String> = emptyList(),
    val sealed: List<String> = emptyList(),
)
