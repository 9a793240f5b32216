package app.pritanix.data.repository

import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.local.entity.HiddenNoteEntity
import app.pritanix.data.media.MediaCache
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.note.Revision
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.uuid.ExperimentalUuidApi
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Online-first catalogue of notes. */
@OptIn(ExperimentalUuidApi::class)
@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val cache: MediaCache,
    private val noteCache: NoteCacheDao,
    private val io: CoroutineDispatcher,
) : NoteRepository {

    // Drops the cached note, its revisions and their media, then records whether it is hidden.
    private suspend fun clearCachedNote(noteId: String, hide: Boolean) {
        // Read before deleting, because once the row is gone its background media id can no longer
        // be found for eviction.
        val cached = noteCache.findNote(noteId)
        cached?.backgroundMediaId?.let { cache.evict(it) }
        // Revision media is evicted while the revision rows still exist, since the revision ids
        // come from those rows.
        noteCache.revisions(noteId).forEach { revision ->
            listOf("delta", "overlay", "composite").forEach { part ->
                cache.evict(MediaCache.revisionKey(revision.revisionId, part))
            }
        }
        noteCache.deleteRevisions(noteId)
        noteCache.deleteNote(noteId)
        if (hide) {
            noteCache.hideNote(HiddenNoteEntity(noteId))
        } else {
            noteCache.unhideNote(noteId)
        }
    }

    override suspend fun history(noteId: String): AppResult<List<Revision>> = withContext(io) {
        try {
            val response = api.revisions(noteId)
            val revisions = response.revisions.map { it.toDomain() }
            // Overwrites the cached revisions so the offline fallback serves the latest fetched
            // list.
            noteCache.replaceRevisions(noteId, revisions)
            AppResult.Success(revisions)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Only an Offline error falls back to the cache; any other error is returned as a
            // Failure.
            if (error.toDomainError() != DomainError.Offline) {
                AppResult.Failure(error.toDomainError())
            } else {
                // Offline: serve the last-synced revisions rather than failing.
                AppResult.Success(noteCache.revisions(noteId).map { it.toDomain() })
            }
        }
    }

    override suspend fun history(note: Note): AppResult<List<Revision>> = withContext(io) {
        history(note.id)
    }

    override suspend fun pendingComposite(noteId: String): AppResult<String?> = withContext(io) {
        try {
            // When no preview file is found, this returns Success(null) rather than a Failure.
            val file = cache.verifiedOffline(MediaCache.notePreviewKey(noteId))
            AppResult.Success(file?.path)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            AppResult.Failure(error.toDomainError())
        }
    }

    override suspend fun cachedNote(noteId: String): AppResult<Note?> = withContext(io) {
        try {
            AppResult.Success(noteCache.findNote(noteId)?.toDomain())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            AppResult.Failure(error.toDomainError())
        }
    }

}
