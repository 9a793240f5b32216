@file:JvmName("ArcGeometryKt")

package app.pritanix.feature.canvas

import kotlin.math.roundToInt

/**
 * The tool slot loop: `count` entries around `centre`, as pairs of entry index
 * and fractional slot offset. Slot offsets run over `-half-1 .. half+1` and are
 * kept while within `half + 0.5` of the centre.
 */
internal fun toolWindow(count: Int, centre: Float, visible: Int = 5): List<Pair<Int, Float>> {
    if (count <= 0) return emptyList()
    val half = visible / 2
    // Floor, not truncation, keeps frac in [0, 1) for negative centres: -0.25 gives base -1, frac
    // 0.75.
    val base = kotlin.math.floor(centre).toInt()
    val frac = centre - base
    // floorMod wraps negative base + slot into 0 until count.
    return (-half - 1..half + 1).map { slot ->
        Math.floorMod(base + slot, count) to (slot - frac)
    }.filter { (_, offset) -> kotlin.math.abs(offset) <= half + 0.5f }
}

/** The settled tool for `count` entries and the loop's `centre`. */
internal fun settledTool(count: Int, centre: Float): Int =
    if (count <= 0) 0 else Math.floorMod(centre.roundToInt(), count)
