package app.pritanix.domain.drawing

import app.pritanix.domain.error.AppResult

/**
 * Drafts kept on the device, one per draft key (a note id, or the key of a note not yet made).
 */
interface DrawingDraftRepository {
    /** The draft stored under [draftKey], or null when there is none or it can't be read. */
    suspend fun load(draftKey: String): AppResult<DrawingDraft?>

    /** The readable drafts stored under any of [draftKeys], by key. */
    suspend fun loadAll(draftKeys: Collection<String>): AppResult<Map<String, DrawingDraft>>

    /** Stores [draft] under [draftKey], replacing what was there. */
    suspend fun save(draftKey: String, draft: DrawingDraft): AppResult<Unit>

    /** Forgets the draft stored under [draftKey]. */
    suspend fun clear(draftKey: String): AppResult<Unit>
}
