package app.pritanix.feature.conversations

import app.pritanix.domain.drawing.DrawingDraftRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.photo.CanvasBackground

/**
 * Whether a conversation has a started draft: a background other than the
 * blank one, or unsaved work.
 */
suspend fun DrawingDraftRepository.hasStartedDraft(conversationId: String): Boolean {
    // Drafts are stored under "draft:" plus the id. Any failed load counts as no draft, so this
    // returns false.
    val draft = (load("draft:$conversationId") as? AppResult.Success)?.value
    return draft != null && (draft.background !is CanvasBackground.Blank || draft.hasUnsavedWork)
}
