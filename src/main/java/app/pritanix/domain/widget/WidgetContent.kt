package app.pritanix.domain.widget

/**
 * What the launcher needs to paint one room's widget: which note, the path of
 * its preview if there is one, and the version of the room it came from.
 *
 * [updatedAt] is the conversation's update time the snapshot belongs to.
 */
data class WidgetContent(
    val conversationId: String,
    val title: String,
    val noteId: String?,
    val previewPath: String?,
    val updatedAt: Long,
    /**
     * The user who created the note, or `null` when unknown.
     */
    val creatorUserId: String? = null,
)
