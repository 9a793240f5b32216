package app.pritanix.domain.push

import kotlinx.coroutines.flow.StateFlow

/** Holds the latest event per note. */
interface NoteUpdateBus {
    val updates: StateFlow<Map<String, NoteUpdate>>
    /**
     * Replaces any update already held for the same note.
     */
    fun publish(update: NoteUpdate)

    /** Clears the update held for [noteId]. */
    fun dismiss(noteId: String)
}
