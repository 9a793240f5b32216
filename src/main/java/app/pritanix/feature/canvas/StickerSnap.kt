/*
 * Pulls a sticker toward canvas guides: each centre coordinate within CENTRE_PULL of 0.5 becomes
 * 0.5, and a rotation within ANGLE_PULL of a right angle becomes that angle. snapped applies both,
 * and centre reuses lines, so the reported guides match the move.
 */
package app.pritanix.feature.canvas

import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Sticker
import kotlin.math.abs
import kotlin.math.roundToInt

internal object StickerSnap {

    const val CENTRE_PULL = 0.025f

    const val ANGLE_PULL = 6f

    data class Lines(val vertical: Boolean, val horizontal: Boolean) {
        val any: Boolean get() = vertical || horizontal
    }

    fun angle(degrees: Float): Float? {
        val wrapped = Sticker.normalizeDegrees(degrees)
        // A wrapped 93 rounds to 90 and is 3 away, so 90 is returned; 100 is 10 away, giving null.
        val nearest = (wrapped / 90f).roundToInt() * 90f
        return if (abs(wrapped - nearest) <= ANGLE_PULL) Sticker.normalizeDegrees(nearest) else null
    }

    fun lines(centre: NormalizedPoint): Lines {
        val vertical = abs(centre.x - 0.5f) <= CENTRE_PULL
        val horizontal = abs(centre.y - 0.5f) <= CENTRE_PULL
        return Lines(vertical = vertical, horizontal = horizontal)
    }

    fun centre(centre: NormalizedPoint): NormalizedPoint {
        val visible = lines(centre)
        // A centre x of 0.52 becomes 0.5, while 0.53 is kept.
        return centre.copy(
            x = if (visible.vertical) 0.5f else centre.x,
            y = if (visible.horizontal) 0.5f else centre.y,
        )
    }

    fun snapped(raw: Sticker): Sticker = raw.copy(
        center = centre(raw.center),
        rotationDegrees = angle(raw.rotationDegrees) ?: raw.rotationDegrees,
    )

}
