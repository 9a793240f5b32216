package app.pritanix.domain.drawing

import app.pritanix.domain.error.AppResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Cached preview images for drafts and posted notes.
 */
interface DraftPreviewRepository {

    /** Renders a draft's marks into its cached preview. */
    suspend fun renderDraft(
        draftKey: String,
        aspectRatio: CanvasAspectRatio,
        marks: List<Mark>,
        backgroundPath: String?,
        paperArgb: Int?,
    ): AppResult<String>

    /** The cached preview for a saved draft. */
    suspend fun draftPreview(draftKey: String): AppResult<String?>

    /** Renders a posted note's marks into its cached preview. */
    suspend fun renderPosted(
        noteId: String,
        aspectRatio: CanvasAspectRatio,
        marks: List<Mark>,
        backgroundPath: String?,
        paperArgb: Int?,
    ): AppResult<String>

    /** Drops a draft's cached preview. */
    suspend fun clearDraft(draftKey: String): AppResult<Unit>

    /** Drops a posted note's cached preview. */
    suspend fun clearPosted(noteId: String): AppResult<Unit>

    /** Emits when cached previews change; none by default. */
    val updates: Flow<Unit> get() = emptyFlow()
}
