package app.pritanix.domain.drawing

import app.pritanix.domain.photo.CanvasBackground

/**
 * A canvas drawing: its background plus the strokes and stickers placed on it.
 * [aspectRatio] is derived from [background].
 */
data class Drawing(
    val background: CanvasBackground = CanvasBackground.Blank,
    val strokes: List<Stroke> = emptyList(),
    val stickers: List<Sticker> = emptyList(),
    /** The chronological mix of [strokes] and [stickers] — see [EditKind]. */
    val order: List<EditKind> = emptyList(),
) {
    /** The canvas's aspect ratio — read straight off the background. */
    val aspectRatio: CanvasAspectRatio get() = background.aspectRatio
}
