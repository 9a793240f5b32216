package app.pritanix.domain.outbox

import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.error.AppResult
import kotlinx.coroutines.flow.Flow

/** The durable write queue for revisions that have not been delivered yet. */
interface OutboxRepository {

    /** The user's pending revisions across every note. */
    fun pending(): Flow<List<PendingRevision>>

    /** The pending revisions of one note. */
    fun pendingFor(noteId: String): Flow<List<PendingRevision>>

    /** Queue a saved drawing for delivery. */
    suspend fun enqueue(
        noteId: String,
        baseSequence: Int,
        strokes: List<Stroke>,
        stickers: List<Sticker> = emptyList(),
        liveSessionId: String? = null,
        roomId: String? = null,
        order: List<EditKind> = emptyList(),
    ): AppResult<PendingRevision>

    /** Put a stalled revision back in the queue. */
    suspend fun retry(pendingId: String): AppResult<Unit>

    /** Throw away a revision that has not been delivered. */
    suspend fun discard(pendingId: String): AppResult<Unit>
}
