package app.pritanix.data.repository

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.Revision

/**
 * Serves note history from the local cache when it is complete for [note]; otherwise, or when
 * the cache read fails, loads it through [NoteRepositoryImpl.history].
 */
internal suspend fun NoteRepositoryImpl.historyCachedOrFetched(
    note: Note,
): AppResult<List<Revision>> {
    val noteId = note.noteId
    // A failing cache read counts as a miss, so it falls back to history() instead of returning an
    // error.
    val cached = runCatching { noteCache.revisions(noteId).map { it.toDomain() } }.getOrNull()
    // A partial cache is never returned, even when it is not empty.
    return if (cached != null && historyIsComplete(note, cached)) {
        AppResult.Success(cached)
    } else {
        history(noteId)
    }
}
