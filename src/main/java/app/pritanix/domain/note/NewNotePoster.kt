package app.pritanix.domain.note

import app.pritanix.domain.drawing.DrawingDraft
import kotlinx.coroutines.flow.StateFlow

/**
 * Posts drawing drafts as new notes; attempts maps string keys to post status, and post and
 * dismiss both take a draft key.
 */
interface NewNotePoster {
    val attempts: StateFlow<Map<String, NewNotePost>>
    fun post(draftKey: String, conversationId: String, draft: DrawingDraft, backgroundPath: String?)
    fun dismiss(draftKey: String)
}
