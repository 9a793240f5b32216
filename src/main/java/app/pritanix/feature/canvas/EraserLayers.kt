package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.Mark
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.id
import kotlin.math.hypot

/**
 * Pure decision logic for stepping the eraser through overlapping marks.
 */
object EraserLayers {

    /**
     * How long the pen must be held to reach the layer beneath, and how far it may
     * drift meanwhile while still counting as a hold.
     */
    const val HOLD_MILLIS = 300L
    /**
     * Compared by stillAt against the straight-line distance between two NormalizedPoints, so it
     * is in the same normalized units.
     */
    const val HOLD_SLOP = 0.012f

    /**
     * Takes the top mark under the pen, returning it together with the marks beneath
     * it that the pen also touches -- or null when the pen touches nothing, or when
     * the top mark is already in [uncovered] and the pen is not held.
     *
     * @param touches whether a mark is touched by the pen right now.
     * @param held whether the pen has rested in one place past [HOLD_MILLIS].
     */
    fun take(
        marksBottomUp: List<Mark>,
        uncovered: Set<String>,
        held: Boolean,
        touches: (Mark) -> Boolean,
    ): Pair<Mark, List<Mark>>? {
        // The list is bottom-up, so reversing puts the topmost touched mark first.
        val under = marksBottomUp.asReversed().filter(touches)
        val top = under.firstOrNull() ?: return null
        // An already uncovered top mark blocks further stepping until the pen is held, so the
        // eraser goes down one layer per hold.
        if (top.id in uncovered && !held) return null
        return top to under.drop(1)
    }

    /** Whether the pen has stayed within [slop] of where the hold began. */
    fun stillAt(anchor: NormalizedPoint, point: NormalizedPoint, slop: Float = HOLD_SLOP): Boolean =
        hypot(point.x - anchor.x, point.y - anchor.y) <= slop
}
