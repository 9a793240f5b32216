package app.pritanix.data.repository

import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.note.NoteRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val noteCache: NoteCacheDao,
    private val io: CoroutineDispatcher,
) : NoteRepository {

    override suspend fun removeLatestRevision(noteId: String, revisionId: String): AppResult<Unit> =
        withContext(io) {
            try {
                api.removeRevision(noteId, revisionId)
                // The server removal has already happened here; if this refresh throws, the caller
                // still gets a Failure.
                storeFresh(noteId)
                AppResult.Success(Unit)
            } catch (c: kotlinx.coroutines.CancellationException) {
                throw c
            } catch (e: Throwable) {
                AppResult.Failure(e.toDomainError())
            }
        }

    override suspend fun forgetRevision(revisionId: String) {
        // Local-only cleanup; a failure is ignored.
        withContext(io) { runCatching { noteCache.deleteRevision(revisionId) } }
    }

    private suspend fun storeFresh(noteId: String) {
        val note = api.note(noteId).toDomain()
        // The note itself is stored only when it has no live state.
        if (note.live == null) noteCache.storeNote(note)
        // Revisions are replaced even when the note was not stored above.
        noteCache.replaceRevisions(noteId, api.revisions(noteId).revisions.map { it.toDomain() })
    }

    override suspend fun deleteForMe(noteId: String): AppResult<Unit> = withContext(io) {
        try {
            api.deleteNoteForMe(noteId)
            // Runs only after the server delete returns, so a failed call leaves the cached note
            // in place.
            clearCachedNote(noteId, hide = true)
            AppResult.Success(Unit)
        } catch (c: kotlinx.coroutines.CancellationException) {
            throw c
        } catch (e: Throwable) {
            AppResult.Failure(e.toDomainError())
        }
    }

    override suspend fun forget(noteId: String): AppResult<Unit> = withContext(io) {
        try {
            clearCachedNote(noteId, hide = false)
            AppResult.Success(Unit)
        } catch (c: kotlinx.coroutines.CancellationException) {
            throw c
        } catch (e: Throwable) {
            AppResult.Failure(e.toDomainError())
        }
    }

}
