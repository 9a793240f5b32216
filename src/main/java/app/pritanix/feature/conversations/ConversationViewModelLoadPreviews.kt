/*
 * Builds a preview for each listed note and adds it to the UI state, then prefetches the note and
 * loads its contributors. Notes are handled one at a time, each reading a fresh UI state snapshot.
 */
package app.pritanix.feature.conversations

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.note.Note
import kotlinx.coroutines.flow.update

@Suppress("NestedBlockDepth", "LoopWithTooManyJumpStatements")
internal suspend fun ConversationViewModel.loadNotePreviews(notesToPreview: List<Note>) {
    for (listed in notesToPreview) {
        // Prefer the cached note when it is at least as recent as the listed one.
        val note =
            (notes.cachedNote(listed.noteId) as? AppResult.Success)?.value
                ?.takeIf { it.currentSequence >= listed.currentSequence } ?: listed
        val state = _uiState.value
        val isBlocked = note.noteId in state.blockedNotes
        val hasPending = (state.pendingByNote[note.noteId] ?: 0) > 0
        // Pending text wins only when the note has pending work and isn't blocked; otherwise the
        // current revision's composite is used, with the pending composite tried last, so a
        // blocked note without a current revision can still show it.
        val compositeText =
            (
                if (hasPending && !isBlocked) {
                    (notes.pendingComposite(note.noteId) as? AppResult.Success)?.value
                } else {
                    null
                }
            )
                ?: note.currentRevisionId
                    ?.let { (notes.composite(note.noteId, it) as? AppResult.Success)?.value }
                ?: (notes.pendingComposite(note.noteId) as? AppResult.Success)?.value
        // Sorted newest first with the newest dropped, so three revisions yield at most two
        // entries; revisions whose composite fails are skipped, keeping ids and texts paired.
        val history =
            (notes.history(note) as? AppResult.Success)?.value
                ?.sortedByDescending { it.createdAt }
                ?.drop(1)
                ?.mapNotNull { revision ->
                    (notes.composite(note.noteId, revision.revisionId) as? AppResult.Success)
                        ?.value
                        ?.let { revision.revisionId to it }
                }
                .orEmpty()
        // Adding to the map replaces any earlier preview for the same note id.
        _uiState.update {
            it.copy(
                previews = it.previews + (note.noteId to NotePreview(compositeText, history.map { it.second }, history.map { it.first })),
            )
        }
        notes.prefetch(note.noteId)
        loadContributors(note)
    }
}
