package app.pritanix.data.repository

import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.local.entity.CachedNoteEntity
import app.pritanix.data.local.entity.CachedRevisionEntity
import app.pritanix.data.remote.dto.NoteDto
import app.pritanix.data.remote.dto.RevisionDto
import app.pritanix.domain.note.LiveNoteState
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.Revision

/**
 * Live state maps to null when the DTO has none.
 */
fun NoteDto.toDomain(): Note = Note(
    noteId = noteId,
    conversationId = conversationId,
    creatorUserId = creatorUserId,
    backgroundMediaId = backgroundMediaId,
    backgroundColor = backgroundColor,
    currentRevisionId = currentRevisionId,
    currentSequence = currentSequence,
    createdAt = createdAt,
    updatedAt = updatedAt,
    live = live?.let { LiveNoteState(it.startedByUserId, it.startedAt, it.ended) },
)

private fun RevisionDto.toDomain(): Revision = Revision(
    revisionId = revisionId,
    noteId = noteId,
    sequence = sequence,
    baseSequence = baseSequence,
    authorUserId = authorUserId,
    authorDeviceId = authorDeviceId,
    liveSessionId = liveSessionId,
    roomId = roomId,
    contentHash = contentHash,
    createdAt = createdAt,
)

/**
 * The live state is not stored. cachedAt is the wall-clock time at mapping, not a server time.
 */
internal fun Note.toEntity(): CachedNoteEntity = CachedNoteEntity(
    noteId = noteId,
    conversationId = conversationId,
    creatorUserId = creatorUserId,
    backgroundMediaId = backgroundMediaId,
    backgroundColor = backgroundColor,
    currentRevisionId = currentRevisionId,
    currentSequence = currentSequence,
    createdAt = createdAt,
    updatedAt = updatedAt,
    cachedAt = System.currentTimeMillis(),
)

/**
 * The cached row carries no live state, so a note read from cache never has one set.
 */
private fun CachedNoteEntity.toDomain(): Note = Note(
    noteId = noteId,
    conversationId = conversationId,
    creatorUserId = creatorUserId,
    backgroundMediaId = backgroundMediaId,
    backgroundColor = backgroundColor,
    currentRevisionId = currentRevisionId,
    currentSequence = currentSequence,
    createdAt = createdAt,
    updatedAt = updatedAt,
)

private fun CachedRevisionEntity.toDomain(): Revision = Revision(
    revisionId = revisionId,
    noteId = noteId,
    sequence = sequence,
    baseSequence = baseSequence,
    authorUserId = authorUserId,
    authorDeviceId = authorDeviceId,
    liveSessionId = liveSessionId,
    roomId = roomId,
    contentHash = contentHash,
    createdAt = createdAt,
)

/** Persists [note] into the note cache. */
internal suspend fun NoteCacheDao.storeNote(note: Note) = upsertNote(note.toEntity())

/** Replaces this note's cached history with [revisions] (skipped when empty, so an empty
 * fetch never erases the cache). Prunes only this note's rows that are not in [revisions],
 * then stores [revisions]. */
internal suspend fun NoteCacheDao.replaceRevisions(noteId: String, revisions: List<Revision>) {
    if (revisions.isEmpty()) return
    deleteRevisionsExcept(noteId, revisions.map { it.revisionId })
    storeRevisions(revisions)
}

/** Caches [revisions]. */
internal suspend fun NoteCacheDao.storeRevisions(revisions: List<Revision>) {
    // An empty list makes no DAO call.
    if (revisions.isEmpty()) return
    upsertRevisions(
        revisions.map {
            // cachedAt is read once per element, so entries in one batch can differ by a few
            // milliseconds.
            CachedRevisionEntity(
                revisionId = it.revisionId,
                noteId = it.noteId,
                sequence = it.sequence,
                baseSequence = it.baseSequence,
                authorUserId = it.authorUserId,
                authorDeviceId = it.authorDeviceId,
                liveSessionId = it.liveSessionId,
                contentHash = it.contentHash,
                createdAt = it.createdAt,
                cachedAt = System.currentTimeMillis(),
                roomId = it.roomId,
            )
        },
    )
}

/** A chain is complete only when every revision in `1..currentSequence` is cached for this
 * note with `sequence == baseSequence + 1` contiguity and the last one is the note's
 * current revision; any gap or mismatch returns false. */
internal fun historyIsComplete(note: Note, revisions: List<Revision>): Boolean {
    // Sorting makes the check independent of input order.
    val sorted = revisions.sortedBy { it.sequence }
    // A size mismatch fails early. With the size fixed, a duplicate or missing sequence also
    // breaks the `i + 1` check below. For example, currentSequence 3 needs sequences 1, 2, 3 with
    // bases 0, 1, 2.
    if (sorted.size != note.currentSequence) return false
    val contiguous = sorted.indices.all { i ->
        sorted[i].sequence == i + 1 &&
            sorted[i].noteId == note.noteId &&
            sorted[i].baseSequence == i
    }
    if (!contiguous) return false
    // A note with no revisions passes with an empty list, but only if it has no current revision
    // id.
    if (note.currentSequence == 0) return note.currentRevisionId == null
    // The list is non-empty here because its size equals a positive currentSequence.
    return sorted.lastOrNull()?.revisionId == note.currentRevisionId
}
