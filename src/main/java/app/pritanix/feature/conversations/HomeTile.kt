package app.pritanix.feature.conversations

import app.pritanix.domain.conversation.Conversation
import app.pritanix.domain.conversation.LatestNote

/** One row in the home grid. */
data class HomeTile(
    val conversation: Conversation,
    /** True for the existing direct 1:1 conversation with the user's current partner. */
    val isPartner: Boolean,
    /** Newest durable note in the conversation, if anything has been drawn or shared yet. */
    val latest: LatestNote?,
    /** Path of the tile's preview image, or null when none is available. */
    val previewPath: String?,
    /** An outgoing picture that hasn't reached the server yet; it is the newest drawing. */
    val pending: PendingPicture? = null,
    /** Name of the member whose drawing is in flight in this conversation, or null when nobody is drawing here. */
    val drawingName: String? = null,
) {
    /**
     * Delegates to the wrapped conversation, so the tile id always matches it. buildHomeTiles uses
     * it as the last sort key, keeping the order stable when partner flag and activity tie.
     */
    val conversationId: String get() = conversation.conversationId

    /** When the newest picture here was drawn, or null when nothing has been drawn yet. */
    val drawnAt: Long? get() = pending?.updatedAt ?: latest?.updatedAt

    /**
     * The note an open action should resume rather than draw anew. Null leaves the next draw
     * to mint a fresh id.
     */
    val continueNoteId: String? get() = pending?.noteId ?: latest?.noteId

    /** The later of the newest drawing and the conversation's own update time. */
    val activityAt: Long get() = maxOf(drawnAt ?: 0L, conversation.updatedAt)
}
