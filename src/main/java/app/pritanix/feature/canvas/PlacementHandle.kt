package app.pritanix.feature.canvas

import kotlin.math.atan2
import kotlin.math.hypot

/**
 * What a placement's handle does with a drag.
 *
 * From where the hand grabbed it, about the thing's centre: how much further from
 * it the hand came, and how much of a turn it made, in degrees. Null where the grab
 * or the release is under [minReach] of the centre. Held still, both are the
 * identity, so a grab that is let go changes nothing.
 */
internal fun handleTransform(
    centreX: Float,
    centreY: Float,
    fromX: Float,
    fromY: Float,
    toX: Float,
    toY: Float,
    minReach: Float = 8F,
): Pair<Float, Float>? {
    val was = hypot(fromX - centreX, fromY - centreY)
    val now = hypot(toX - centreX, toY - centreY)
    // Also keeps a zero `was` out of the division below and avoids unsteady angles near the
    // centre.
    if (was < minReach || now < minReach) return null
    val turned =
        Math.toDegrees(
            (atan2(toY - centreY, toX - centreX) - atan2(fromY - centreY, fromX - centreX)).toDouble(),
        ).toFloat()
    return (now / was) to
        // Bring the turn into -180..180 degrees.
        when {
            // The difference of two atan2 angles lies within -360..360, so one wrap suffices. For
            // example, 170 to -170 degrees gives -340, then 20.
            turned > 180F -> turned - 360F
            turned < -180F -> turned + 360F
            else -> turned
        }
}
