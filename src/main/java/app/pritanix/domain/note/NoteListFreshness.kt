package app.pritanix.domain.note

/**
 * The per-conversation "last time the user looked at this list" mark.
 */
interface NoteListFreshness {
    /** Epoch-ms the list was last read for [conversationId]. */
    fun lastReadAt(conversationId: String): Long

    /** Record that the list for [conversationId] was read at [at]. */
    fun recordRead(conversationId: String, at: Long)
}
