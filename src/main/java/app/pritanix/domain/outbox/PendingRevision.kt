package app.pritanix.domain.outbox

import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke

/**
 * A saved drawing waiting to be delivered, in the order it was made. Domain form of the durable
 * queue record.
 */
data class PendingRevision(
    val pendingId: String,
    val noteId: String,
    val baseSequence: Int,
    val strokes: List<Stroke>,
    /**
     * Which Watch Together session this save belongs to — null when it was not drawn during one.
     * Several pending revisions may share this id.
     */
    val liveSessionId: String?,
    val state: PendingState,
    val attempts: Int,
    val lastFailure: PendingFailure?,
    val createdAt: Long,
    val updatedAt: Long,
    /** The drawing's stickers — empty when the drawing is ink-only. */
    val stickers: List<Sticker> = emptyList(),
    /** The z-order of the drawing's elements. */
    val order: List<EditKind> = emptyList(),
    val roomId: String? = null,
)
