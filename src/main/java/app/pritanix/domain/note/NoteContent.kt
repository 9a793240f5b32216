package app.pritanix.domain.note

import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.photo.CanvasBackground

/**
 * A note's reconstructed content: its [strokes] layered over [background], plus the
 * local background photo [backgroundPath].
 */
data class NoteContent(
    val note: Note,
    val background: CanvasBackground,
    val strokes: List<Stroke>,
    /** The note's sticker layer, kept separate from the strokes. */
    val stickers: List<Sticker> = emptyList(),
    /** Local path of the background bitmap, or null when there is none. */
    val backgroundPath: String?,
    /** The note's chronological stroke/sticker sequence. */
    val order: List<EditKind> = emptyList(),
)
