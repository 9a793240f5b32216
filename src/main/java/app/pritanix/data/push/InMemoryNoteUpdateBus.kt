package app.pritanix.data.push

import app.pritanix.domain.push.NoteUpdate
import app.pritanix.domain.push.NoteUpdateBus

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-process [NoteUpdateBus]: [updates] is a [StateFlow] holding the latest update per note id.
 * Kept in memory only.
 */
@Singleton
class InMemoryNoteUpdateBus @Inject constructor() : NoteUpdateBus {
    private val _updates = MutableStateFlow<Map<String, NoteUpdate>>(emptyMap())
    override val updates: StateFlow<Map<String, NoteUpdate>> = _updates.asStateFlow()

    override fun publish(update: NoteUpdate) {
        // Builds a new map so the StateFlow sees a changed value. A second update for the same
        // noteId overwrites the first.
        _updates.update { it + (update.noteId to update) }
    }

    override fun dismiss(noteId: String) {
        // Dismissing an unknown id yields an equal map, which StateFlow does not re-emit.
        _updates.update { it - noteId }
    }
}
