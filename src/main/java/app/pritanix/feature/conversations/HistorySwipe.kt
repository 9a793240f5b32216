package app.pritanix.feature.conversations

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Pure geometry of the drawn-history swipe, so the scrubbing maths are unit-testable without
 * a touch screen. Coordinates are relative to the note card's resting position, in px; callers
 * pass the px equivalents of [RUBBER_BAND_DP] / [FLING_DP_PER_SECOND] / [AXIS_LOCK_DP].
 */
object HistorySwipe {
    /** Drag distance (dp) before the swipe locks to an axis. */
    const val AXIS_LOCK_DP = 10f

    /** Progress ([0..1]) at which the scrub hands off to the history card. */
    const val OPEN_AT = 0.4f

    /** The scrub is fit into the first [SCRUB_END] of the card's travel, not [0..1]. */
    const val SCRUB_END = 0.4f

    /** Dragging back the wrong way over-scrolls like a rail buffer, capped at this (dp). */
    const val RUBBER_BAND_DP = 8f

    /** Fling speed (dp per second) that opens the history on its own. */
    const val FLING_DP_PER_SECOND = 1200f

    /** Drag direction (±1) that reveals the history. */
    fun direction(column: GridColumn): Float = if (column == GridColumn.LEFT) 1f else -1f

    /**
     * The card's allowed offset for a raw pointer offset: the wrong way it rubber-bands, capped
     * at [rubberBandPx]. The right way runs with the finger 1:1, clamped to [limitPx].
     */
    fun offset(dx: Float, column: GridColumn, rubberBandPx: Float, limitPx: Float = Float.POSITIVE_INFINITY): Float {
        // Positive for the left column, negative otherwise; every later comparison is against this
        // sign.
        val dir = direction(column)
        // Zero counts as the reveal way, since 0f.sign is 0 and never matches ±1. Here the card
        // follows the finger, clamped to ±limitPx.
        if (dx.sign == dir || dx == 0f) return dx.coerceIn(-limitPx, limitPx)
        // The wrong way moves at 30% of the finger: a 20px drag gives 6px. Past rubberBandPx / 0.3
        // it holds at the cap, keeping dx's sign.
        return (abs(dx) * 0.3f).coerceAtMost(rubberBandPx) * dx.sign
    }

    /**
     * The drag distance (px) that carries the card onto its mirrored position across the
     * screen. Never less than 1.
     */
    fun maxTravel(cardLeftPx: Float, column: GridColumn, screenWidthPx: Float, cardWidthPx: Float): Float {
        // The card's left edge reflected across the screen centre: screen 1000, left 100, width
        // 300 gives 600, so the travel is 500.
        val mirroredLeft = screenWidthPx - cardLeftPx - cardWidthPx
        // A centred card has zero travel; the floor of 1 keeps the division in progress away from
        // zero.
        return abs(mirroredLeft - cardLeftPx).coerceAtLeast(1f)
    }

    /**
     * The card's swipe progress in `[0..1]`: `0` at rest and whenever dragged the wrong way
     * or when [maxTravelPx] isn't positive.
     */
    fun progress(offset: Float, column: GridColumn, maxTravelPx: Float): Float {
        // A resting offset of 0 has sign 0, so it reads as 0 here.
        if (maxTravelPx <= 0f || offset.sign != direction(column)) return 0f
        return (abs(offset) / maxTravelPx).coerceIn(0f, 1f)
    }

    /**
     * The revision to show for [progress]: `0` (the drawn note) at rest, stepping oldest-ward as the
     * swipe goes forward, landing on the oldest at [OPEN_AT].
     */
    fun scrubIndex(progress: Float, count: Int): Int {
        // An empty or single history shows the drawn note, and count - 1 would otherwise be 0 or
        // negative.
        if (count <= 1) return 0
        // With count 5, progress 0.2 gives forward 0.5 and index 2; any progress at or past
        // OPEN_AT gives 4.
        val forward = (progress / OPEN_AT).coerceIn(0f, 1f)
        return (forward * (count - 1)).roundToInt().coerceIn(0, count - 1)
    }

    /** Whether releasing at this progress and velocity opens the history on its own. */
    fun opens(progress: Float, velocityPxPerSecond: Float, column: GridColumn, flingPxPerSecond: Float): Boolean =
        progress >= OPEN_AT ||
            (velocityPxPerSecond.sign == direction(column) &&
                abs(velocityPxPerSecond) >= flingPxPerSecond &&
                progress > 0f)

    /** Opacity keyed to the card's [progress]: 0 up to 5%, rising smoothly to 1 at 18%. */
    fun revealAlpha(progress: Float): Float = smoothstep(0.05f, 0.18f, progress)

    /** Hermite smoothstep of [x] over `[edge0..edge1]`, clamped to 0..1. */
    private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
        // The edges must differ or this divides by zero. In revealAlpha, progress 0.115 gives t =
        // 0.5 and alpha 0.5.
        val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }
}
