/*
 * Implements LiveNotes by pairing the shared LiveNotesStore, which holds the drawing map and the
 * ended signal, with calls through ControlPlaneApi. start and hold suspend and return AppResult
 * through call, while release returns at once and runs on a private IO scope. The replace, started
 * and end methods only change the store's local state and make no network request.
 */
package app.pritanix.data.note

import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.CreateNoteRequestDto
import app.pritanix.data.repository.toDomain
import app.pritanix.data.repository.toDomainError
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.note.LiveNote
import app.pritanix.domain.note.LiveNotes
import app.pritanix.domain.note.Note

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The composite of the [LiveNotesStore] reactive state (drawing / ended) and the
 * one-shot HTTP calls (post / hold / release).
 */
@Singleton
class LiveNotesImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val store: LiveNotesStore,
) : LiveNotes {

    /** Fire-and-forget releases run on their own scope, independent of the caller. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Both flows are the store's own, so every caller observes the same shared state.
     */
    override val drawing: StateFlow<Map<String, List<LiveNote>>> = store.drawing
    override val ended: Flow<String> = store.ended

    override suspend fun start(
        conversationId: String,
        backgroundMediaId: String?,
        backgroundColor: Int?,
    ): AppResult<Note> = call {
        api.createNote(
            conversationId,
            CreateNoteRequestDto(
                backgroundMediaId = backgroundMediaId,
                backgroundColor = backgroundColor,
                // Always posted as a live note.
                live = true,
            ),
        ).toDomain()
    }

    override suspend fun hold(noteId: String): AppResult<Unit> = call {
        api.holdLiveNote(noteId)
    }

    override fun release(noteId: String, posting: Boolean) {
        // Failures are ignored.
        scope.launch {
            // posting true sends "1" and false sends null. runCatching swallows any error, and
            // SupervisorJob keeps one failed launch from cancelling the scope.
            runCatching { api.releaseLiveNote(noteId, if (posting) "1" else null) }
        }
    }

    /**
     * These only mutate the in-process store; nothing is sent to the server.
     */
    override fun replace(conversationId: String, notes: List<LiveNote>) = store.replace(conversationId, notes)
    override fun started(note: LiveNote) = store.started(note)
    override fun end(conversationId: String, noteId: String) = store.end(conversationId, noteId)

    private suspend fun <T> call(block: suspend () -> T): AppResult<T> = try {
        val value: T = block()
        AppResult.Success(value)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a
        // Failure.
        throw e
    } catch (t: Throwable) {
        AppResult.Failure(t.toDomainError())
    }
}
