package app.pritanix.feature.conversations

import app.pritanix.core.ui.UiText
import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.note.LiveNote
import app.pritanix.domain.note.Note
import app.pritanix.domain.push.NoteUpdate

/**
 * Immutable screen state; every per-note map and set is keyed by note id. Defaults describe the
 * first load: loading is true and nothing else is set yet.
 */
data class ConversationUiState(
    val notes: List<Note> = emptyList(),
    val currentUserId: String? = null,
    /** Who is drawing on which note right now. */
    val drawingNow: List<LiveNote> = emptyList(),
    val loading: Boolean = true,
    val creating: Boolean = false,
    val error: UiText? = null,
    /** Preview per note id, kept apart from [Note]. */
    val previews: Map<String, NotePreview> = emptyMap(),
    /** Latest push update received for the conversation. */
    val incomingUpdate: NoteUpdate? = null,
    val reloading: Boolean = false,
    /** The current [Conversation], if any. */
    val conversation: Conversation? = null,
    /** Pending-operation count per note id. */
    val pendingByNote: Map<String, Int> = emptyMap(),
    /** Ids of notes that are blocked. */
    val blockedNotes: Set<String> = emptySet(),
    val newNoteInProgress: InProgress? = null,
    val notesInProgress: Map<String, InProgress> = emptyMap(),
    /** Contributors per note id. */
    val contributors: Map<String, List<Contributor>> = emptyMap(),
    /** Selected note ids; a non-empty selection means selection mode. */
    val selection: Set<String> = emptySet(),
    val deleting: Boolean = false,
) {
    /**
     * Derived rather than stored, so emptying selection always leaves selection mode.
     */
    val selecting: Boolean get() = selection.isNotEmpty()
    /**
     * Computed on every read from notes, selection and currentUserId, so it always follows the
     * latest copy.
     */
    val deletePlan: DeletePlan
        get() = deletePlan(notes, selection, currentUserId)
}
