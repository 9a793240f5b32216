package app.pritanix.data.repository

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.note.NoteRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

@Singleton
class NoteRepositoryImpl @Inject constructor(
    private val io: CoroutineDispatcher,
) : NoteRepository {

    /**
     * partFile runs on io, not on the caller's dispatcher.
     */
    override suspend fun composite(noteId: String, revisionId: String): AppResult<String> =
        withContext(io) {
            // runCatching also catches cancellation, so every other throwable from partFile or
            // path becomes a Failure and only cancellation escapes.
            runCatching { partFile(noteId, revisionId, "composite").path }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = {
                    // Cancellation is passed on so the coroutine stops.
                    if (it is CancellationException) throw it
                    AppResult.Failure(it.toDomainError())
                },
            )
        }

    /**
     * Same as composite except for the "overlay" part name.
     */
    override suspend fun overlay(noteId: String, revisionId: String): AppResult<String> =
        withContext(io) {
            runCatching { partFile(noteId, revisionId, "overlay").path }.fold(
                onSuccess = { AppResult.Success(it) },
                onFailure = {
                    // Cancellation is passed on so the coroutine stops.
                    if (it is CancellationException) throw it
                    AppResult.Failure(it.toDomainError())
                },
            )
        }

}
