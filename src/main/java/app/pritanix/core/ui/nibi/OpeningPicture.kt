package app.pritanix.core.ui.nibi

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.jvm.Volatile

/**
 * Process-wide handoff of a picture and its origin point, keyed by note id.
 */
object OpeningPicture {
    /** A point in window coordinates. */
    data class Origin(val x: Float, val y: Float)

    /**
     * Holds at most one picture, and a newer hand replaces it whatever its id.
     */
    private var handed: Pair<String, ImageBitmap>? = null

    /** The origin set alongside [handed]. */
    @Volatile var origin: Origin? = null
        private set

    /** Stores [picture] for [noteId] together with its origin. */
    fun hand(noteId: String, picture: ImageBitmap?, from: Origin?) {
        handed = picture?.let { noteId to it }
        origin = from
    }

    /** The handed bitmap for this id, without consuming it. */
    fun peek(noteId: String): ImageBitmap? = handed?.takeIf { it.first == noteId }?.second

    /** Drops the handed bitmap if it belongs to this id, and always resets the origin. */
    fun clear(noteId: String) {
        // Only the matching id is dropped, so a later note's picture survives a stale clear.
        if (handed?.first == noteId) handed = null
        origin = null
    }
}
