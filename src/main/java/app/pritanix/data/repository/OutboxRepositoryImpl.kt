package app.pritanix.data.repository

import app.pritanix.data.drawing.DraftEnvelopeDto
import app.pritanix.data.drawing.draftJson
import app.pritanix.data.drawing.toDomain
import app.pritanix.data.local.entity.PendingRevisionEntity
import app.pritanix.domain.drawing.EditKind
import app.pritanix.domain.drawing.Sticker
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.outbox.PendingFailure
import app.pritanix.domain.outbox.PendingRevision
import app.pritanix.domain.outbox.PendingState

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
        toDomain(draftJson.decodeFromString(DraftEnvelopeDto.serializer(), payload))?.pending
    }.getOrNull().orEmpty()

/** True when [payload] decodes to a draft. */
fun payloadReadable(payload: String): Boolean =
    runCatching { toDomain(draftJson.decodeFromString(DraftEnvelopeDto.serializer(), payload)) }
        .getOrNull() != null

/** The order of the pending edits in [payload] — `emptyList` when undecodable. */
fun orderFrom(payload: String): List<EditKind> = runCatching {
    // This decodes the payload again; each of these helpers parses it independently.
    toDomain(draftJson.decodeFromString(DraftEnvelopeDto.serializer(), payload))?.pendingOrder
}.getOrNull().orEmpty()

/** The pending stickers carried by a [payload] — `emptyList` when the payload is
 * undecodable or carries no stickers. */
fun stickersFrom(payload: String): List<Sticker> =
    runCatching {
        toDomain(draftJson.decodeFromString(DraftEnvelopeDto.serializer(), payload))?.pendingStickers
    }.getOrNull().orEmpty()
