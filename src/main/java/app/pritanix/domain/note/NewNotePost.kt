package app.pritanix.domain.note

/**
 * Status of a new note post attempt: still posting, or failed with a reason.
 */
sealed interface NewNotePost {
    data object Posting : NewNotePost
    data class Failed(val reason: NewNoteFailure) : NewNotePost
}
