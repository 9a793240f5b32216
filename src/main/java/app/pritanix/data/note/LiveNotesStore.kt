package app.pritanix.data.note

import app.pritanix.domain.note.LiveNote

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The single in-process truth for every drawing note and the one-shot "a note
 * just ended" signal.
 */
@Singleton
class LiveNotesStore @Inject constructor() {

    private val state = MutableStateFlow<Map<String, List<LiveNote>>>(emptyMap())
    val drawing: StateFlow<Map<String, List<LiveNote>>> = state.asStateFlow()

    /** Note ids that just ended.  DROP_OLDEST: emitting never suspends. */
    private val endings = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val ended: Flow<String> = endings.asSharedFlow()

    fun replace(conversationId: String, notes: List<LiveNote>) {
        // update may rerun this lambda on contention, so it stays side-effect free. Empty lists
        // remove the key, so the map never holds an empty list.
        state.update { current ->
            if (notes.isEmpty()) current - conversationId
            else current + (conversationId to notes)
        }
    }

    fun replaceAll(byConversation: Map<String, List<LiveNote>>) {
        // Conversations missing from byConversation are dropped.
        state.value = byConversation.filterValues { it.isNotEmpty() }
    }

    /**
     * Upsert one note: any earlier copy with the same id is dropped and the
     * given note is appended to its conversation's list.
     */
    fun started(note: LiveNote) {
        state.update { current ->
            val others = current[note.conversationId].orEmpty()
                .filterNot { it.noteId == note.noteId }
            // An existing note with this id moves to the end of the list.
            current + (note.conversationId to (others + note))
        }
    }

    fun end(conversationId: String, noteId: String) {
        state.update { current ->
            val remaining = current[conversationId].orEmpty()
                .filterNot { it.noteId == noteId }
            if (remaining.isEmpty()) current - conversationId
            else current + (conversationId to remaining)
        }
        // Emitted after the state change, even if the id was absent; with replay 0, ids emitted
        // while nobody collects are lost.
        endings.tryEmit(noteId)
    }
}
