/*
 * Reconciles a drawing draft with canonical state and tests whether a revision id is new for a
 * note. rebasedOn adopts the canonical strokes, stickers, order and background as committed. It
 * drops each pending mark whose id already appears among them and trims sealed ids to the marks
 * that remain. isNewsFor is independent of it.
 */
package app.pritanix.domain.note

import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.id
import app.pritanix.domain.drawing.marksOf
import app.pritanix.domain.drawing.order
import app.pritanix.domain.drawing.stickers
import app.pritanix.domain.drawing.strokes
import app.pritanix.domain.photo.CanvasBackground

// Takes the canonical marks as committed and keeps only the pending marks that have not landed yet.
internal fun DrawingDraft.rebasedOn(
    canonical: List<Stroke>,
    background: CanvasBackground = this.background,
    canonicalStickers: List<Sticker> = committedStickers,
    canonicalOrder: List<EditKind> = committedOrder,
): DrawingDraft {
    // Ids go into sets so each pending mark is checked with a set lookup.
    val landed = canonical.mapTo(mutableSetOf()) { it.strokeId }
    val landedStickers = canonicalStickers.mapTo(mutableSetOf()) { it.stickerId }
    // Ink marks are matched only against canonical stroke ids and image marks only against
    // canonical sticker ids.
    val staying = marksOf(pending, pendingStickers, pendingOrder).filterNot {
        when (it) {
            is Mark.Ink -> landed.contains(it.stroke.strokeId)
            is Mark.Image -> landedStickers.contains(it.sticker.stickerId)
        }
    }
    // Defaults mean a call passing only strokes keeps the committed stickers and order and filters
    // pending stickers against the committed ones.
    val keptStrokes = staying.strokes()
    val keptStickers = staying.stickers()
    val keptOrder = staying.order()
    // An empty sealed set is reused as is; otherwise only ids of staying marks survive, e.g.
    // sealed {a, b} with only a staying gives {a}.
    val sealed = if (this.sealed.isEmpty()) this.sealed else staying.map { it.id }.filterTo(HashSet()) { it in this.sealed }
    return copy(
        background = background,
        committed = canonical,
        pending = keptStrokes,
        committedStickers = canonicalStickers,
        committedOrder = canonicalOrder,
        pendingStickers = keptStickers,
        editOrder = keptOrder,
        sealed = sealed,
    )
}

/**
 * True only for a non-null note and a non-blank revisionId that differs from the note's current
 * revision; null or blank ids never count.
 */
internal fun isNewsFor(note: Note?, revisionId: String?): Boolean =
    note != null && !revisionId.isNullOrBlank() && note.currentRevisionId != revisionId
