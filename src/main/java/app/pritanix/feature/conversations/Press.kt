package app.pritanix.feature.conversations

/** What the press on a tile turned out to be, once the gesture settled. */
internal sealed interface Press {
    /** The press stayed a tap. */
    data object Tap : Press

    /** The press became a drag starting at [startY]. */
    data class Drag(val startY: Float) : Press

    /** The gesture was cancelled. */
    data object Cancelled : Press
}
