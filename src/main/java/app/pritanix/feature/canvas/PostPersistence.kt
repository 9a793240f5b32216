package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.note.Note

/**
 * The disk half of a post — suspends, so it is only ever reached from the coroutine.
 *
 * The preview is rendered from the marks the send actually **posted**, not the current draft.
 * Afterwards the drafts under the key the sheet was opened with and under the note id are cleared.
 */
internal suspend fun CanvasViewModel.finishPost(
    note: Note,
    state: CanvasUiState,
    posted: List<Mark>,
    paper: Int?,
    keyBefore: String,
) {
    // Uses posted rather than the draft's marks, so strokes added after the send began stay out of
    // the preview.
    previews.renderPosted(note.noteId, state.draft.aspectRatio, posted, state.backgroundPath, paper)
    // Both keys are cleared; when keyBefore equals the note id the second call repeats the first.
    previews.clearDraft(keyBefore)  // the key the sheet was opened with
    previews.clearDraft(note.noteId)
}
