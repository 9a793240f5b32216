package app.pritanix.domain.drawing

/**
 * One erase gesture in flight.
 *
 * It keeps the marks as they were before the gesture, and the ids the gesture has removed.
 */
data class EraseGesture(
    val before: List<Mark>,
    val liveSessionId: String?,
    val roomId: String?,
    val removedIds: Set<String> = emptySet(),
    /**
     * Stickers the gesture has dismissed.
     */
    val dismissedIds: Set<String> = emptySet(),
)
