package app.pritanix.data.repository

import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.revision.RevisionCodec
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.NoteRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val media: MediaRepository,
    private val noteCache: NoteCacheDao,
    private val io: CoroutineDispatcher,
) : NoteRepository {

    // Fetches a note, its revision deltas, their stickers and its background media so they are available locally.
    override suspend fun prefetch(noteId: String): AppResult<Unit> = withContext(io) {
        // Any exception from the cache, API or media becomes an AppResult.Failure instead of
        // escaping.
        runCatching<Unit> {
            val cachedNote = noteCache.findNote(noteId)?.toDomain()
            val note = cachedNote ?: api.note(noteId).toDomain()
            // Cached revisions are used only when historyIsComplete accepts them for this note;
            // otherwise the whole list comes from the API.
            val revisions = noteCache.revisions(noteId).map { it.toDomain() }
                .takeIf { historyIsComplete(note, it) }
                ?: api.revisions(noteId).revisions.map { it.toDomain() }

            for (revision in revisions.sortedBy { it.serverRevision }) {
                val bytes = deltaBytes(noteId, revision.revisionId, allowNetwork = true)
                // A delta that fails to decode is skipped, so its stickers stay unlocalised while
                // later revisions still load.
                val delta = RevisionCodec.decode(bytes) ?: continue
                localise(noteId, revision.revisionId, delta.stickers, allowNetwork = true)
            }

            note.backgroundMediaId?.let { media.localCopy(it) }
        }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { AppResult.Failure(it.toDomainError()) },
        )
    }
}
