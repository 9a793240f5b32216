package app.pritanix.feature.widget

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.widget.WidgetContentSource
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Resolves the target note of a widget entry. A tap carries the note it rendered; without
 * a carried id the note of the widget content is the target. A target that no longer
 * belongs to the conversation is marked as gone.
 */
class WidgetEntryViewModel @Inject constructor(
    private val content: WidgetContentSource,
    private val notes: NoteRepository,
    private val conversations: ConversationRepository,
    private val widgetPicture: WidgetShownPicture,
) : ViewModel() {

    private val _uiState: MutableStateFlow<WidgetEntryUiState> = MutableStateFlow(WidgetEntryUiState())
    public val uiState: StateFlow<WidgetEntryUiState> = _uiState.asStateFlow()

    public fun load(
        conversationId: String,
        tappedNoteId: String?,
    ) {
        viewModelScope.launch {
            // An inaccessible conversation ends the load right away.
            val tracked = (conversations.cachedConversations() as? AppResult.Success)
                ?.value
                ?.firstOrNull { it.conversationId == conversationId }
            // Only a cached conversation flagged inaccessible stops here; a failed cache read or
            // an unknown conversation still goes on to resolve a note.
            if (tracked?.inaccessible == true) {
                _uiState.update { it.copy(conversationGone = true, loading = false) }
                return@launch
            }
            // Without a carried note id the widget content decides the target note.
            val read = content.content(conversationId) as? AppResult.Success
            val shown = read?.value
            val resolvedNote = tappedNoteId ?: shown?.noteId
            if (resolvedNote == null) {
                _uiState.update {
                    it.copy(
                        loading = false,
                        empty = tappedNoteId == null && read != null,
                    )
                }
                return@launch
            }
            _uiState.update {
                // The preview of the widget content is reused only when it rendered the same note,
                // since a tapped id can differ from the current content.
                val preview =
                    widgetPicture.previewFor(conversationId, resolvedNote)
                        ?: shown?.previewPath?.takeIf { shown.noteId == resolvedNote }
                        // Last resort: the cached composite of the note's current revision.
                        ?: cachedPicture(resolvedNote)
                it.copy(noteId = resolvedNote, previewPath = preview)
            }

            // This is published separately, so noteId and preview can show while loading is still
            // true.
            _uiState.update { it.copy(unavailable = !belongs(resolvedNote, conversationId), loading = false) }
        }
    }

    /**
     * Null when the note is not cached, has no current revision, or the composite lookup fails.
     */
    private suspend fun cachedPicture(noteId: String): String? {
        val note = (notes.cachedNote(noteId) as? AppResult.Success)?.value ?: return null
        val revisionId = note.currentRevisionId ?: return null
        return (notes.cachedComposite(noteId, revisionId) as? AppResult.Success)?.value
    }

    // Checks the cache first, then a fresh read; only a 404 counts as the note being gone.
    private suspend fun belongs(noteId: String, conversationId: String): Boolean {
        val cached = (notes.cachedNote(noteId) as? AppResult.Success)?.value
        // A cached note answers without a network read.
        if (cached != null) {
            return cached.conversationId == conversationId
        }
        return when (val fresh = notes.note(noteId)) {
            is AppResult.Success -> fresh.value?.conversationId == conversationId
            is AppResult.Failure -> (fresh.error as? DomainError.Service)?.status != 404
        }
    }
}
