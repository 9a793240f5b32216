package app.pritanix.data.revision

import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke

/** The domain content of one decoded revision. */
data class DecodedRevision(
    val aspectRatio: CanvasAspectRatio,
    val strokes: List<Stroke>,
    val stickers: List<Sticker> = emptyList(),
    /** The order of edits by kind; empty by default. */
    val order: List<EditKind> = emptyList(),
)
