package app.pritanix.domain.note

import app.pritanix.domain.error.AppResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Declares live-note tracking: drawing holds live-note lists under string keys and ended emits
 * strings. start and hold suspend and return AppResult, while release, started, end and replace
 * return nothing.
 */
interface LiveNotes {
    val drawing: StateFlow<Map<String, List<LiveNote>>>
    val ended: Flow<String>

    suspend fun start(conversationId: String, backgroundMediaId: String?, backgroundColor: Int?): AppResult<Note>
    suspend fun hold(noteId: String): AppResult<Unit>

    fun release(noteId: String, posting: Boolean = false)

    fun started(note: LiveNote)

    fun end(conversationId: String, noteId: String)

    fun replace(conversationId: String, notes: List<LiveNote>)
}
