package app.pritanix.data.repository

import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.media.MediaCache
import app.pritanix.data.revision.RevisionCodec
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.note.NoteContent
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.note.Revision
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val cache: MediaCache,
    private val noteCache: NoteCacheDao,
    private val io: CoroutineDispatcher,
) : NoteRepository {

    override suspend fun cachedComposite(noteId: String, revisionId: String): AppResult<String?> =
        withContext(io) {
            // Success(null) means no verified offline copy of the composite exists.
            // CancellationException is rethrown so coroutine cancellation still propagates instead
            // of becoming a Failure.
            runCatching { cache.verifiedOffline(MediaCache.revisionKey(revisionId, "composite"))?.path }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = {
                    if (it is CancellationException) throw it
                    AppResult.Failure(it.toDomainError())
                },
            )
        }

    override suspend fun cachedOverlay(noteId: String, revisionId: String): AppResult<String?> =
        withContext(io) {
            runCatching { cache.verifiedOffline(MediaCache.revisionKey(revisionId, "overlay"))?.path }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = {
                    if (it is CancellationException) throw it
                    AppResult.Failure(it.toDomainError())
                },
            )
        }

    // Any failure other than cancellation yields an empty list of contributors.
    override suspend fun contributors(noteId: String, revisionId: String, allowNetwork: Boolean): AppResult<List<String>> =
        withContext(io) {
            runCatching {
                val bytes = deltaBytes(noteId, revisionId, allowNetwork)
                // A delta that does not decode counts as having no contributors. Blank author ids
                // are dropped, and each id is kept once, strokes first, in order of first
                // appearance.
                val d = RevisionCodec.decode(bytes) ?: return@runCatching emptyList<String>()
                (d.strokes.map { it.authorUserId } + d.stickers.map { it.authorUserId })
                    .filter { it.isNotBlank() }
                    .distinct()
            }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = {
                    if (it is CancellationException) throw it
                    AppResult.Success(emptyList<String>())
                },
            )
        }

    override suspend fun cachedHistory(noteId: String): AppResult<List<Revision>> =
        withContext(io) {
            // An empty cached history is reported as Offline, so callers never get an empty
            // Success.
            runCatching { noteCache.revisions(noteId).map { it.toDomain() } }.fold(
                onSuccess = { revs ->
                    if (revs.isEmpty()) AppResult.Failure(DomainError.Offline) else AppResult.Success(revs)
                },
                onFailure = { AppResult.Failure(it.toDomainError()) },
            )
        }

    /**
     * This may fall back to cached data when offline.
     */
    override suspend fun reconstruct(noteId: String): AppResult<NoteContent> = reconstructInternal(noteId, allowOfflineFallback = true)

    override suspend fun cachedReconstruct(noteId: String): AppResult<NoteContent> = withContext(io) {
        reconstructCached(noteId)
    }

    /**
     * This never falls back to cached data, so sync only works on freshly reconstructed content.
     */
    override suspend fun reconstructForSync(noteId: String): AppResult<NoteContent> =
        reconstructInternal(noteId, allowOfflineFallback = false)
}
