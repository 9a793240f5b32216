package app.pritanix.domain.drawing

/**
 * One stamp of the brush: where it sits and what it looks like.
 *
 * @property x center
 * @property y center
 * @property size size of the stamp
 * @property angleDegrees rotation
 * @property alpha how opaque this stamp is on its own
 */
data class Stamp(
    val x: Float,
    val y: Float,
    val size: Float,
    val angleDegrees: Float,
    val alpha: Float,
)
