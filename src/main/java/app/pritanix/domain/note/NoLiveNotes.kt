/*
 * Supplies a LiveNotes that does nothing: its flows hold or emit nothing, and its suspending calls
 * fail as offline.
 */
package app.pritanix.domain.note

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

internal object NoLiveNotes : LiveNotes {
    /**
     * Always an empty map, since this object never updates the flow.
     */
    override val drawing: StateFlow<Map<String, List<LiveNote>>> = MutableStateFlow(emptyMap())
    /**
     * Completes without emitting, so collectors of ended finish at once.
     */
    override val ended: Flow<String> = emptyFlow()
    /**
     * start and hold ignore their arguments and always fail with DomainError.Offline.
     */
    override suspend fun start(conversationId: String, backgroundMediaId: String?, backgroundColor: Int?): AppResult<Note> =
        AppResult.Failure(DomainError.Offline)
    override suspend fun hold(noteId: String): AppResult<Unit> =
        AppResult.Failure(DomainError.Offline)
    /**
     * These four calls ignore their arguments, so drawing never changes from empty.
     */
    override fun release(noteId: String, posting: Boolean) = Unit
    override fun started(note: LiveNote) = Unit
    override fun end(conversationId: String, noteId: String) = Unit
    override fun replace(conversationId: String, notes: List<LiveNote>) = Unit
}
