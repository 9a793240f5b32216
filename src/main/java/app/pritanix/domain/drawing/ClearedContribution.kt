package app.pritanix.domain.drawing

/** The strokes and stickers that a clear removed from the canvas. */
data class ClearedContribution(
    val strokes: List<Stroke>,
    val stickers: List<Sticker>,
    val order: List<EditKind>,
    val liveSessionId: String?,
    val roomId: String?,
)
