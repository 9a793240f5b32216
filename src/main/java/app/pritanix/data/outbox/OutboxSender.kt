package app.pritanix.data.outbox

import app.pritanix.data.local.dao.PendingRevisionDao
import app.pritanix.data.local.entity.PendingRevisionEntity
import app.pritanix.data.push.InMemoryNoteUpdateBus
import app.pritanix.data.repository.orderFrom
import app.pritanix.data.repository.payloadReadable
import app.pritanix.data.repository.stickersFrom
import app.pritanix.data.repository.strokesFrom
import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.marksOf
import app.pritanix.domain.drawing.order
import app.pritanix.domain.drawing.stickers
import app.pritanix.domain.drawing.strokes
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.identity.isAuthenticationFailure
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.outbox.PendingFailure
import app.pritanix.domain.outbox.PendingState
import app.pritanix.domain.push.NoteUpdate
import app.pritanix.domain.push.NoteUpdateBus
import app.pritanix.domain.widget.WidgetChange
import app.pritanix.domain.widget.WidgetRefreshScheduler
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends the DAO's sendable revisions one at a time, and enforces FIFO ordering
 * **per note**.
 *
 * Once a note has a revision that is blocked, waiting or being retried, later
 * revisions of that note are skipped for the rest of the pass, while other notes
 * keep draining.
 */
@Singleton
class OutboxSender @Inject constructor(
    private val dao: PendingRevisionDao,
    private val notes: NoteRepository,
    private val widgets: WidgetRefreshScheduler,
    private val updates: NoteUpdateBus,
) {
    constructor(dao: PendingRevisionDao, notes: NoteRepository) :
        this(dao, notes, NoopWidgetRefreshScheduler, InMemoryNoteUpdateBus())

    /** Only one drain may run at a time. */
    private val mutex = Mutex()

    /** Drains the outbox. Safe to call repeatedly; a no-op when nothing is sendable. */
    suspend fun drain(): SendOutcome = mutex.withLock {
        // The DAO's row order is the order rows are tried; per-note ordering depends on it, since
        // a note is deferred only for rows that come after its first stuck row.
        val queued = dao.sendable()
        if (queued.isEmpty()) return@withLock SendOutcome.NOTHING_TO_DO

        var anyRetried = false
        var anyWaiting = false
        val deferredNotes = mutableSetOf<String>()

        for (pending in queued) {
            // A stuck row defers every later row of its note, which is how one note stalls while
            // other notes keep draining.
            if (pending.noteId in deferredNotes) continue
            // The state is stored as the enum's name, so it is compared as a string.
            if (pending.state == PendingState.BLOCKED.name) {
                // A blocked row keeps its place in the ordering, so nothing later in
                // the same note may pass it; it is not sent.
                deferredNotes += pending.noteId
                continue
            }
            when (send(pending)) {
                Result.SENT -> Unit
                Result.WAITING -> { anyWaiting = true; deferredNotes += pending.noteId }
                Result.RETRY -> { anyRetried = true; deferredNotes += pending.noteId }
                Result.BLOCKED -> { deferredNotes += pending.noteId }
            }
        }

        when {
            // Precedence matters: one retryable row makes the whole pass RETRY, even if other
            // notes are waiting or blocked.
            anyRetried -> SendOutcome.RETRY
            // Waiting on authentication is neither drained nor retryable.
            anyWaiting -> SendOutcome.NOTHING_TO_DO
            // With no retry and no waiting, a deferred note can only come from a blocked row.
            deferredNotes.isNotEmpty() -> SendOutcome.NOTHING_TO_DO
            else -> SendOutcome.DRAINED
        }
    }

    private suspend fun send(pending: PendingRevisionEntity): Result {
        val speculative = strokesFrom(pending.payload)
        val speculativeStickers = stickersFrom(pending.payload)
        val speculativeOrder = orderFrom(pending.payload)

        // A row with no strokes or stickers is still sendable when it creates the
        // note (base sequence zero) and its payload is readable.
        val emptyRevisionZero =
            pending.baseSequence == 0 && payloadReadable(pending.payload)
        if (speculative.isEmpty() && speculativeStickers.isEmpty() && !emptyRevisionZero) {
            // Nothing that could be sent; block it instead of acknowledging it.
            mark(pending, PendingState.BLOCKED, PendingFailure.DEVICE)
            return Result.BLOCKED
        }

        // Attempts count sends, not 409 re-reads, so a send that moves four times adds one
        // attempt.
        var attempting = pending.copy(attempts = pending.attempts + 1)
        // The previous failure is kept while the row is SENDING.
        mark(attempting, PendingState.SENDING, attempting.lastFailure)

        // Re-read after each 409, but give up after MAX_MOVES_PER_SEND moves.
        var moves = 0
        while (true) {
            when (val step = attempt(attempting)) {
                is Attempt.Done -> return step.result
                is Attempt.Moved -> {
                    moves += 1
                    // With MAX_MOVES_PER_SEND = 4, publish runs at most four times; the fourth 409
                    // goes to failure, which queues the row as CONFLICT and returns RETRY.
                    if (moves >= MAX_MOVES_PER_SEND) return failure(attempting, step.error)
                    log("Outbox note moved; re-reading (move $moves)")
                }
            }
        }
    }

    /**
     * One pass: re-read the note, reconcile, publish, settle the row. Returns
     * [Attempt.Moved] only when the server answered 409, which is the one outcome worth
     * re-reading for; any other outcome is final for this send and belongs to
     * [failure] by classification.
     */
    private suspend fun attempt(pending: PendingRevisionEntity): Attempt {
        val strokes = strokesFrom(pending.payload)
        val stickers = stickersFrom(pending.payload)
        val order = orderFrom(pending.payload)
        // A failed re-read ends the send at once; only a 409 from publish counts as a move.
        val currentResult = notes.reconstructForSync(pending.noteId)
        val current = when (currentResult) {
            is AppResult.Success -> currentResult.value
            is AppResult.Failure -> return Attempt.Done(failure(pending, currentResult.error))
        }

        val committedStrokes = current.strokes
        val strokeById = committedStrokes.associateBy { it.strokeId }
        for (stroke in strokes) {
            // Strokes the server does not have yet are not checked here.
            val committed = strokeById[stroke.strokeId] ?: continue
            if (committed == stroke) continue
            val differences = strokeDifferences(committed, stroke)
            if (committed.authorUserId != stroke.authorUserId ||
                committed.authorDeviceId != stroke.authorDeviceId
            ) {
                // The stroke id is already taken by another author or device: block
                // this row, and with it the newer revisions of the note.
                log("Outbox stroke id already used by another author (differs in: $differences)")
                mark(pending, PendingState.BLOCKED, PendingFailure.DEVICE)
                return Attempt.Done(Result.BLOCKED)
            }
            // The same author and device with different content: the committed stroke stands, and
            // this one is not resent.
            log("Outbox stroke already posted by a partner; not sent again (differs in: $differences)")
        }

        val committedStickers = current.stickers.map { it.stickerId }.toSet()
        val missing = marksOf(strokes, stickers, order).filterNot { mark ->
            when (mark) {
                is Mark.Ink -> mark.stroke.strokeId in strokeById
                is Mark.Image -> mark.sticker.stickerId in committedStickers
            }
        }
        val stillMissing = missing.strokes()
        val stillMissingStickers = missing.stickers()
        // A row with no strokes or stickers still has to be published while the note is at
        // sequence zero, because publishing it creates the note.
        val photoOnlyStillDue =
            strokes.isEmpty() && stickers.isEmpty() && current.note.currentSequence == 0

        // Everything is already on the server: the row is done.
        if (
            stillMissing.isEmpty() &&
            stillMissingStickers.isEmpty() &&
            !photoOnlyStillDue
        ) {
            // Nothing new reached the server, so no widget refresh or delivery update is raised.
            dao.delete(pending.pendingId)
            return Attempt.Done(Result.SENT)
        }

        // The base is the freshly read sequence, not the row's baseSequence, so each re-read after
        // a 409 publishes against the latest revision.
        return when (val sent = notes.publish(
            current.note.noteId,
            current.note.currentSequence,
            stillMissing,
            stillMissingStickers,
            pending.liveSessionId,
            pending.roomId,
            missing.order(),
        )) {
            is AppResult.Failure -> {
                val error = sent.error
                // Only a Service error with status 409 is re-read; every other failure is settled
                // by failure().
                if ((error as? DomainError.Service)?.status == HTTP_CONFLICT) {
                    Attempt.Moved(error)
                } else {
                    Attempt.Done(failure(pending, error))
                }
            }
            is AppResult.Success -> {
                // The row is deleted before listeners hear of it.
                dao.delete(pending.pendingId)

                widgets.showLocal(
                    current.note.conversationId,
                    WidgetChange(current.note.noteId, current.note.currentSequence == 0, true),
                )

                // Tell listeners the revision was delivered.
                updates.publish(
                    NoteUpdate(
                        "NOTE_DELIVERED",
                        current.note.conversationId,
                        current.note.noteId,
                        sent.value.revisionId,
                        "",
                    ),
                )
                Attempt.Done(Result.SENT)
            }
        }
    }

    private sealed interface Attempt {
        data class Done(val result: Result) : Attempt
        data class Moved(val error: DomainError) : Attempt
    }

    private suspend fun failure(pending: PendingRevisionEntity, error: DomainError): Result {
        val status = (error as? DomainError.Service)?.status
        log("Outbox send failed: error=${error::class.simpleName}, httpStatus=$status")
        // Branch order matters: offline and authentication come before any status check, and 409,
        // 408 and 429 must come before the 400..499 range, or they would be blocked.
        return when {
            error is DomainError.Offline -> {
                mark(pending, PendingState.QUEUED, PendingFailure.OFFLINE)
                Result.RETRY
            }
            error.isAuthenticationFailure -> {
                // The row stays queued, but WAITING keeps the pass from asking for a retry.
                mark(pending, PendingState.QUEUED, PendingFailure.OFFLINE)
                Result.WAITING
            }
            // A 409 reaches here when the move limit runs out, or when the note re-read itself
            // fails with 409.
            status == HTTP_CONFLICT || status == 408 || status == 429 -> {
                mark(pending, PendingState.QUEUED, PendingFailure.CONFLICT)
                Result.RETRY
            }
            status in 400..499 -> {
                // Re-sending a rejected request is pointless until someone intervenes.
                mark(pending, PendingState.BLOCKED, PendingFailure.REJECTED)
                Result.BLOCKED
            }
            error is DomainError.Storage || error is DomainError.Malformed -> {
                mark(pending, PendingState.BLOCKED, PendingFailure.DEVICE)
                Result.BLOCKED
            }
            else -> {
                // Anything else: keep it queued, keep the note ahead.
                mark(pending, PendingState.QUEUED, PendingFailure.OFFLINE)
                Result.RETRY
            }
        }
    }

    private suspend fun mark(pending: PendingRevisionEntity, state: PendingState, failure: Any?) {
        dao.upsert(
            pending.copy(
                state = state.name,
                lastFailure = when (failure) {
                    // A null failure clears lastFailure; anything that is not a PendingFailure is
                    // stored as its string form.
                    null -> null
                    is PendingFailure -> failure.name
                    else -> failure.toString()
                },
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    private enum class Result { SENT, RETRY, BLOCKED, WAITING }

    private companion object {
        // How many 409 moves a single send tolerates before it is treated as a failure.
        const val MAX_MOVES_PER_SEND = 4
        const val HTTP_CONFLICT = 409
        private fun log(message: String) {
            println("DoodleOutbox: $message")
        }
    }

}

/** Comma-separated names of the fields in which two strokes differ, or "" if none. */
internal fun strokeDifferences(a: Stroke, b: Stroke): String = listOfNotNull(
    "author".takeIf { a.authorUserId != b.authorUserId || a.authorDeviceId != b.authorDeviceId },
    "tool".takeIf { a.tool != b.tool },
    "color".takeIf { a.colorArgb != b.colorArgb },
    "width".takeIf { a.width != b.width },
    "brushVersion".takeIf { a.brushVersion != b.brushVersion },
    "pointCount".takeIf { a.points.size != b.points.size },
    "points".takeIf { a.points.size == b.points.size && a.points != b.points },
).joinToString(",")
