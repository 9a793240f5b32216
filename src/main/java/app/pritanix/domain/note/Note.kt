package app.pritanix.domain.note

/**
 * One note in a conversation: an optional background photo ([backgroundMediaId]) plus a
 * per-note revision chain tracked by [currentRevisionId] and [currentSequence].
 */
data class Note(
    val noteId: String,
    val conversationId: String,
    val creatorUserId: String,
    val backgroundMediaId: String?,
    /** ARGB colour of the note's backdrop, or `null` when none is set. */
    val backgroundColor: Int?,
    val currentRevisionId: String?,
    val currentSequence: Int,
    val createdAt: Long,
    val updatedAt: Long,
    /** Who is drawing right now — present only while the note is in a live session. */
    val live: LiveNoteState? = null,
) {
    /** A note with no published revision yet. */
    val isEmpty: Boolean get() = currentRevisionId == null
}
