package app.pritanix.feature.canvas

/**
 * A participant as the history shows them — id, name and an optional avatar path.
 */
data class HistoryParticipant(
    val userId: String,
    val displayName: String,
    val avatarPath: String? = null,
)
