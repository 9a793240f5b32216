package app.pritanix.domain.note

/**
 * Start details of a live note plus whether it has ended.
 */
internal data class LiveNoteState(
    val startedByUserId: String,
    val startedAt: Long,
    val ended: Boolean,
)
