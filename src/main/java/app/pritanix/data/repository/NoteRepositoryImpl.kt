package app.pritanix.data.repository

import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.local.entity.CachedNoteEntity
import app.pritanix.data.media.MediaCache
import app.pritanix.data.media.MediaTransfer
import app.pritanix.data.note.LiveNotesStore
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.NoteDto
import app.pritanix.data.revision.RevisionRenderer
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.media.MediaRepository
import app.pritanix.domain.note.LiveNote
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val media: MediaRepository,
    private val transfer: MediaTransfer,
    private val cache: MediaCache,
    internal val noteCache: NoteCacheDao,
    private val stickerStore: StickerRepository,
    private val renderer: RevisionRenderer,
    private val io: CoroutineDispatcher,
    private val liveNotes: LiveNotesStore = LiveNotesStore(),
) : NoteRepository {

    /** Per-part mutexes guard concurrent downloads. */
    private val partDownloads = ConcurrentHashMap<String, Mutex>()

    override suspend fun cachedNotes(conversationId: String): AppResult<List<Note>> =
        withContext(io) {
            // An empty cache is reported as Offline, so callers never get a Success with an empty
            // list from here.
            runCatching {
                noteCache.notes(conversationId).map(CachedNoteEntity::toDomain)
            }.fold(
                onSuccess = { cached ->
                    if (cached.isEmpty()) AppResult.Failure(DomainError.Offline) else AppResult.Success(cached)
                },
                onFailure = { failure -> AppResult.Failure(failure.toDomainError()) },
            )
        }

    override suspend fun notes(conversationId: String): AppResult<List<Note>> = withContext(io) {
        try {
            val remote = api.notes(conversationId).notes.map(NoteDto::toDomain)
            // Refresh the live-note store, then persist only the non-live notes.
            val (live, publishedNotes) = remote.partition { it.live != null }
            // Replaces the conversation's whole live set, so an empty list clears live notes that
            // have ended.
            liveNotes.replace(
                conversationId,
                live.map { LiveNote(it.noteId, conversationId, it.live!!.startedByUserId, it.live!!.startedAt) },
            )
            noteCache.replaceNotesIn(conversationId, publishedNotes.map { it.toEntity() })
            // Live notes are left out of the result as well as the cache.
            AppResult.Success(publishedNotes)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Throwable) {
            val mapped = failure.toDomainError()
            // Only Offline falls back to the cache; every other error is returned as a Failure.
            // This fallback returns Success even when the cache is empty, unlike cachedNotes.
            if (mapped != DomainError.Offline) return@withContext AppResult.Failure(mapped)
            // Offline: serve the last-known list.
            AppResult.Success(noteCache.notes(conversationId).map(CachedNoteEntity::toDomain))
        }
    }

}
