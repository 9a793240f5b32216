/*
 * Maps a swipe of some steps to a palette colour, wrapping past either end.
 */
package app.pritanix.feature.canvas.stylus

internal object StylusColourSwipe {
    const val DP_PER_COLOUR = 20f

    fun step(colours: List<Int>, current: Int, steps: Int): Int? {
        if (colours.isEmpty()) return null
        val currentIndex = colours.indexOf(current)
        val startIndex =
            when {
                // For an unknown current colour, +1 lands on index 0 and -1 on the last.
                currentIndex >= 0 -> currentIndex
                steps > 0 -> -1
                else -> 0
            }
        return colours[Math.floorMod(startIndex + steps, colours.size)]
    }
}
