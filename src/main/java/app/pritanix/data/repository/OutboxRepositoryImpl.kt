package app.pritanix.data.repository

import androidx.room.withTransaction
import app.pritanix.data.drawing.DraftEnvelopeDto
import app.pritanix.data.drawing.draftJson
import app.pritanix.data.drawing.toDomain
import app.pritanix.data.drawing.toEnvelope
import app.pritanix.data.local.NibiDatabase
import app.pritanix.data.local.dao.PendingRevisionDao
import app.pritanix.data.local.entity.PendingRevisionEntity
import app.pritanix.data.outbox.OutboxScheduler
import app.pritanix.domain.drawing.DrawingDraft
import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.outbox.OutboxRepository
import app.pritanix.domain.outbox.PendingFailure
import app.pritanix.domain.outbox.PendingRevision
import app.pritanix.domain.outbox.PendingState
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

@Singleton
class OutboxRepositoryImpl @Inject constructor(
    private val dao: PendingRevisionDao,
    private val scheduler: OutboxScheduler,
    private val io: CoroutineDispatcher,
    private val database: NibiDatabase,
) : OutboxRepository {

    override suspend fun enqueue(
        noteId: String,
        baseSequence: Int,
        strokes: List<Stroke>,
        stickers: List<Sticker>,
        liveSessionId: String?,
        roomId: String?,
        order: List<EditKind>,
    ): AppResult<PendingRevision> = withContext(io) {
        try {
            // One timestamp serves the revision's createdAt and updatedAt and the draft's
            // updatedAt, so all three match.
            val now = System.currentTimeMillis()
            val id = UUID.randomUUID().toString()
            val entity = PendingRevisionEntity(
                pendingId = id,
                noteId = noteId,
                baseSequence = baseSequence,
                payload = draftJson.encodeToString(
                    DraftEnvelopeDto.serializer(),
                    DrawingDraft(pending = strokes, pendingStickers = stickers, editOrder = order).toEnvelope()
                ),
                liveSessionId = liveSessionId,
                state = "QUEUED",
                attempts = 0,
                lastFailure = null,
                createdAt = now,
                updatedAt = now,
                roomId = roomId,
            )
            // The revision insert and the draft update commit or roll back together. If the stored
            // draft cannot be decoded, error() aborts the transaction, so no revision is kept and
            // Storage is returned.
            database.withTransaction {
                dao.upsert(entity)
                // The enqueued content is subtracted from the latest stored draft inside this
                // transaction, by stroke/sticker ID; the edit order and the remaining edit lists
                // are cleared. Content that was not enqueued stays in the draft.
                val store = database.drawingDraftDao()
                // With no stored draft, the revision is still committed and there is nothing to
                // subtract.
                val current = store.find(noteId) ?: return@withTransaction
                val latest = draftJson.decodeFromString(DraftEnvelopeDto.serializer(), current.payload)
                    .toDomain() ?: error("Unsupported draft")
                // Matching is by ID only. With enqueued strokes {a, b} and draft strokes {a, b,
                // c}, only c remains.
                val enqueuedStrokes = strokes.map { it.strokeId }.toSet()
                val enqueuedStickers = stickers.map { it.stickerId }.toSet()
                val remaining = latest.copy(
                    pending = latest.pending.filterNot { it.strokeId in enqueuedStrokes },
                    pendingStickers = latest.pendingStickers.filterNot { it.stickerId in enqueuedStickers },
                    redoLog = emptyList(),
                    editOrder = emptyList(),
                )
                store.upsert(
                    current.copy(
                        payload = draftJson.encodeToString(
                            DraftEnvelopeDto.serializer(), remaining.toEnvelope()
                        ),
                        updatedAt = now,
                    )
                )
            }
            // The revision is durable; the uploader start is best-effort, so a scheduling
            // failure is not reported as a save failure.
            runCatching { scheduler.scheduleSend() }
            AppResult.Success(entity.toDomain())
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the catch below does not turn it into a Storage failure.
            throw cancellation
        } catch (e: Throwable) {
            AppResult.Failure(DomainError.Storage)
        }
    }

    /**
     * Each database emission is mapped to domain objects, and an empty list means nothing is
     * pending.
     */
    override fun pendingFor(noteId: String): Flow<List<PendingRevision>> =
        dao.observeForNote(noteId).map { rows -> rows.map { it.toDomain() } }

    override fun pending(): Flow<List<PendingRevision>> =
        dao.observeAll().map { rows -> rows.map { it.toDomain() } }

    override suspend fun discard(pendingId: String): AppResult<Unit> = withContext(io) {
        try {
            // Discard only removes a BLOCKED revision; the state check and delete run in
            // one transaction.
            database.withTransaction {
                val row = dao.find(pendingId)
                // A missing row or one in any other state is left alone and still reported as
                // Success.
                if (row != null && row.state == "BLOCKED") {
                    dao.delete(pendingId)
                }
            }
            // Unlike enqueue, a scheduling failure here is returned as Storage even after the
            // delete has committed.
            scheduler.scheduleSend()
            AppResult.Success(Unit)
        } catch (e: Throwable) {
            AppResult.Failure(DomainError.Storage)
        }
    }

    override suspend fun retry(pendingId: String): AppResult<Unit> = withContext(io) {
        try {
            // Retry only re-arms a BLOCKED revision, then nudges the uploader; the state check
            // and the re-arm run in one transaction.
            val rearmed = database.withTransaction {
                val row = dao.find(pendingId)
                // A missing or non-BLOCKED row is a no-op that returns Success, and the uploader is
                // not scheduled.
                if (row != null && row.state == "BLOCKED") {
                    dao.upsert(
                        row.copy(
                            state = "QUEUED",
                            attempts = 0,
                            lastFailure = null,
                            updatedAt = System.currentTimeMillis(),
                        )
                    )
                    true
                } else {
                    false
                }
            }
            if (rearmed) {
                scheduler.scheduleSend()
            }
            AppResult.Success(Unit)
        } catch (e: Throwable) {
            AppResult.Failure(DomainError.Storage)
        }
    }

}

/** Maps a stored pending revision to the domain; an unknown state falls back to
 * [PendingState.QUEUED] and an unknown failure to null. */
fun PendingRevisionEntity.toDomain(): PendingRevision = PendingRevision(
    pendingId = pendingId,
    noteId = noteId,
    baseSequence = baseSequence,
    strokes = strokesFrom(payload),
    stickers = stickersFrom(payload),
    order = orderFrom(payload),
    liveSessionId = liveSessionId,
    roomId = roomId,
    state = runCatching { PendingState.valueOf(state) }.getOrDefault(PendingState.QUEUED),
    attempts = attempts,
    lastFailure = lastFailure?.let { runCatching { PendingFailure.valueOf(it) }.getOrNull() },
    createdAt = createdAt,
    updatedAt = updatedAt,
)

/** The pending strokes carried by a [payload] — `emptyList` when the payload is
 * undecodable or carries no strokes. Use [payloadReadable] to tell those cases apart. */
fun strokesFrom(payload: String): List<Stroke> =
    runCatching {
        draftJson.decodeFromString(DraftEnvelopeDto.serializer(), payload).toDomain()?.pending
    }.getOrNull().orEmpty()

/** True when [payload] decodes to a draft. */
fun payloadReadable(payload: String): Boolean =
    runCatching { draftJson.decodeFromString(DraftEnvelopeDto.serializer(), payload).toDomain() }
        .getOrNull() != null

/** The order of the pending edits in [payload] — `emptyList` when undecodable. */
fun orderFrom(payload: String): List<EditKind> = runCatching {
    // This decodes the payload again; each of these helpers parses it independently.
    draftJson.decodeFromString(DraftEnvelopeDto.serializer(), payload).toDomain()?.pendingOrder
}.getOrNull().orEmpty()

/** The pending stickers carried by a [payload] — `emptyList` when the payload is
 * undecodable or carries no stickers. */
fun stickersFrom(payload: String): List<Sticker> =
    runCatching {
        draftJson.decodeFromString(DraftEnvelopeDto.serializer(), payload).toDomain()?.pendingStickers
    }.getOrNull().orEmpty()
