package app.pritanix.domain.widget

import app.pritanix.domain.error.AppResult

/**
 * Read side for the widget.
 */
interface WidgetContentSource {
    /**
     * The room a fresh card should be painted from.
     */
    suspend fun suggestedConversationId(): AppResult<String?>

    /**
     * The snapshot for exactly [conversationId].
     */
    suspend fun content(conversationId: String): AppResult<WidgetContent>

    /**
     * The snapshot for a specific note in a room.
     *
     * Defaults to the room-scoped read.
     */
    suspend fun content(conversationId: String, noteId: String): AppResult<WidgetContent> =
        content(conversationId)

    /** The user the widget belongs to, if known. */
    suspend fun myUserId(): String? = null

    /** The other user of the pair, if known. */
    suspend fun partnerUserId(): String? = null
}
