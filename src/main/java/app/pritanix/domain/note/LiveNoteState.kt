package app.pritanix.domain.note

/**
 * Holds who started a live note, when, and whether it has ended.
 */
data class LiveNoteState(
    val startedByUserId: String,
    val startedAt: Long,
    val ended: Boolean,
)
