package app.pritanix.data.repository

import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.CreateNoteRequestDto
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.note.Note
import app.pritanix.domain.note.NoteRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

// Note create, remember, fetch and delete operations, which run on the IO dispatcher
// and read or write the local note cache and the remote API.
@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val noteCache: NoteCacheDao,
    @IoDispatcher private val io: CoroutineDispatcher,
) : NoteRepository {
    override suspend fun create(
        conversationId: String,
        backgroundMediaId: String?,
        backgroundColor: Int?,
    ): AppResult<Note> = withContext(io) {
        try {
            // Cached only after the remote create succeeds; a throw from storeNote is also caught
            // below as Failure.
            api.createNote(conversationId, CreateNoteRequestDto(backgroundMediaId, backgroundColor))
                .toDomain()
                .also { noteCache.storeNote(it) }
                .let { AppResult.Success(it) }
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a Failure in the
            // Throwable catch below.
            throw cause
        } catch (cause: Throwable) {
            AppResult.Failure(cause.toDomainError())
        }
    }

    override suspend fun remember(note: Note) = withContext(io) {
        // Cache write errors are discarded.
        runCatching { noteCache.storeNote(note.copy()) }
        Unit
    }

    override suspend fun note(noteId: String): AppResult<Note> = withContext(io) {
        try {
            // Only notes whose live is null are cached, so the offline fallback can return only
            // such a copy.
            api.note(noteId).toDomain()
                .also { note -> if (note.live == null) noteCache.storeNote(note) }
                .let { AppResult.Success(it) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            val error = cause.toDomainError()
            // Errors other than Offline are returned as they are, without consulting the cache.
            if (error != DomainError.Offline) return@withContext AppResult.Failure(error)
            // Offline: fall back to the cached copy, if there is one.
            noteCache.findNote(noteId)?.toDomain()?.let { AppResult.Success(it) }
                ?: AppResult.Failure(DomainError.Offline)
        }
    }

    override suspend fun delete(noteId: String): AppResult<Unit> = withContext(io) {
        try {
            api.deleteNote(noteId)
            // Reached only after the remote delete returns; if that call throws, the cached copy
            // stays.
            clearCachedNote(noteId, false)
            AppResult.Success(Unit)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            AppResult.Failure(cause.toDomainError())
        }
    }

}
