package app.pritanix.feature.canvas

import kotlin.math.abs

/**
 * Tolerant 4-way flood fill over the composite bitmap.
 */
object FloodFill {

    /** Default colour tolerance per channel, out of 255. */
    private const val DEFAULT_TOLERANCE = 24

    /**
     * The contiguous region of pixels a fill would recolour, as a mask the size of
     * [pixels], or null when there is nothing to fill (the seed is outside the
     * bitmap or on the barrier, or the region is already [newColor]).
     *
     * @param pixels          composite bitmap, ARGB, row-major
     * @param ink             optional mask of the pixels the user drew. When it is
     *                        supplied the fill never crosses it and never starts on it.
     * @param gapTolerancePx  how many pixels [ink] is widened by before it is used
     *                        as the barrier.
     * @param growBackPx      after the region stops at the barrier, up to this many
     *                        rings of barrier pixels that are not [ink] are added
     *                        around it, so the fill sits under the line.
     * @param fringe          barrier pixels the ring may take even when they do not
     *                        match the region's colour. When omitted, only the
     *                        pixels that match the region's colour are taken.
     */
    fun region(
        pixels: IntArray,
        ink: BooleanArray?,
        width: Int,
        height: Int,
        startX: Int,
        startY: Int,
        newColor: Int,
        tolerance: Int = DEFAULT_TOLERANCE,
        gapTolerancePx: Int = 0,
        growBackPx: Int = 0,
        fringe: BooleanArray? = null,
    ): BooleanArray? {
        // Out-of-range coordinates are rejected here, so the seed index below always lies inside
        // the bitmap.
        if (startX !in 0 until width || startY !in 0 until height) return null
        val seed = startY * width + startX
        if (ink != null && ink[seed]) return null

        val target = pixels[seed]
        // A seed already within tolerance of newColor would recolour nothing visible, so there is
        // no region to report.
        if (matches(target, newColor, tolerance)) return null

        // The ink, widened by the gap tolerance, is what the fill may not cross.
        val gap = gapTolerancePx.coerceAtLeast(0)
        // With no gap the ink array itself is the barrier; dilate only runs when there is
        // something to widen.
        val barrier = if (ink != null && gap > 0) dilate(ink, width, height, gap) else ink
        // A seed inside the widened barrier has nothing to fill.
        if (barrier != null && barrier[seed]) return null

        // The mask doubles as the visited set. Pixels are marked when queued rather than when
        // taken, so each pixel enters the queue at most once.
        val mask = BooleanArray(pixels.size)
        val queue = ArrayDeque<Int>()
        queue.addLast(seed)
        mask[seed] = true

        while (queue.isNotEmpty()) {
            val index = queue.removeFirst()
            val x = index % width
            val y = index / width

            fun visit(neighbour: Int) {
                if (mask[neighbour]) return
                if (barrier != null && barrier[neighbour]) return
                // Every pixel is compared with the seed's colour, not with the pixel it was
                // reached from, so the fill cannot creep along a gradient one small step at a
                // time.
                if (!matches(pixels[neighbour], target, tolerance)) return
                mask[neighbour] = true
                queue.addLast(neighbour)
            }

            // The x checks stop index ± 1 from wrapping onto the previous or next row.
            if (x > 0) visit(index - 1)
            if (x < width - 1) visit(index + 1)
            if (y > 0) visit(index - width)
            if (y < height - 1) visit(index + width)
        }

        // Growing back needs the ink. Without it there is no line for the ring to sit under.
        if (growBackPx > 0 && barrier != null && ink != null) {
            growWithin(mask, width, height, growBackPx) { index ->
                barrier[index] && !ink[index] &&
                    (matches(pixels[index], target, tolerance) || (fringe != null && fringe[index]))
            }
        }
        return mask
    }

    /**
     * Grows [mask] outward by up to [steps] 8-connected rings (at most 127), taking
     * only pixels that are [paintable]. The ring is added outside the region, never
     * carved into it.
     */
    private inline fun growWithin(
        mask: BooleanArray,
        width: Int,
        height: Int,
        steps: Int,
        paintable: (Int) -> Boolean,
    ) {
        // Distances are stored as bytes. Expansion stops at the limit, so reached + 1 is at most
        // 127 and never wraps.
        val limit = steps.coerceAtMost(127)
        // -1 marks a pixel not yet reached; region pixels start at 0 and are never re-added.
        val distance = ByteArray(mask.size) { if (mask[it]) 0 else -1 }
        // A pixel gets a distance before it is queued, so the queue never holds more than
        // mask.size entries.
        val queue = IntArray(mask.size)
        var tail = 0
        for (index in mask.indices) if (mask[index]) queue[tail++] = index

        var head = 0
        while (head < tail) {
            val index = queue[head++]
            val reached = distance[index].toInt()
            // A pixel at the limit stays in the mask but spreads no further. With steps = 2,
            // exactly two rings are added.
            if (reached >= limit) continue
            val x = index % width
            val y = index / width
            for (dy in -1..1) {
                val ny = y + dy
                if (ny !in 0 until height) continue
                for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = x + dx
                    if (nx !in 0 until width) continue
                    val neighbour = ny * width + nx
                    if (distance[neighbour] < 0 && paintable(neighbour)) {
                        distance[neighbour] = (reached + 1).toByte()
                        mask[neighbour] = true
                        queue[tail++] = neighbour
                    }
                }
            }
        }
    }

    /** [mask] widened by [radius] pixels, one 4-connected step at a time. */
    private fun dilate(mask: BooleanArray, width: Int, height: Int, radius: Int): BooleanArray {
        var current = mask
        // Each step is 4-connected, so radius r reaches pixels within Manhattan distance r. Radius
        // 2 reaches (1, 1) but not (2, 1).
        for (step in 0 until radius) {
            // Writing into a copy stops a pixel set in this pass from spreading again in the same
            // pass.
            val next = current.copyOf()
            for (y in 0 until height) {
                val row = y * width
                for (x in 0 until width) {
                    val index = row + x
                    if (current[index]) continue
                    val near = (x > 0 && current[index - 1]) ||
                        (x < width - 1 && current[index + 1]) ||
                        (y > 0 && current[index - width]) ||
                        (y < height - 1 && current[index + width])
                    if (near) next[index] = true
                }
            }
            current = next
        }
        return current
    }

    /**
     * The [solid] pixels reached by climbing from [region] toward the centre of each
     * line it meets: every step goes to a neighbouring solid pixel, outside the
     * region, that sits strictly deeper inside the line ([depthInside]), so the band
     * ends at the line's middle.
     */
    fun towardLineCentres(region: BooleanArray, solid: BooleanArray, width: Int, height: Int): BooleanArray {
        val depth = depthInside(solid, width, height)
        val band = BooleanArray(region.size)
        val queue = IntArray(region.size)
        var head = 0
        var tail = 0

        fun climb(from: Int, fromDepth: Int) {
            val x = from % width
            val y = from / width
            for (dy in -1..1) for (dx in -1..1) {
                if (dx == 0 && dy == 0) continue
                val nx = x + dx
                val ny = y + dy
                if (nx !in 0 until width || ny !in 0 until height) continue
                val next = ny * width + nx
                if (!solid[next] || band[next] || region[next]) continue
                // Only strictly deeper pixels are taken, so the climb stops at a local maximum of
                // depth and never crosses a flat plateau.
                if (depth[next] <= fromDepth) continue
                band[next] = true
                queue[tail++] = next
            }
        }

        // The fill itself counts as depth 0, so the climb only ever leaves it.
        for (i in region.indices) if (region[i]) climb(i, 0)
        // Keep climbing from each band pixel into strictly deeper ones.
        while (head < tail) {
            val p = queue[head++]
            climb(p, depth[p])
        }
        return band
    }

    /**
     * How deep each solid pixel sits inside its band of line, measured from the
     * solid/clear boundary — a chamfer distance in integers (straight neighbours
     * cost 3, diagonals 4).
     *
     * Two passes over the image.
     */
    private fun depthInside(solid: BooleanArray, width: Int, height: Int): IntArray {
        // Clear pixels keep depth 0, which makes them the boundary every distance is measured
        // from.
        val depth = IntArray(solid.size)
        // Outside the image; small enough that adding a step cannot overflow.
        val far = Int.MAX_VALUE / 2
        // Off-image counts as far, so the image edge is not treated as a boundary.
        fun at(x: Int, y: Int) = if (x in 0 until width && y in 0 until height) depth[y * width + x] else far

        for (y in 0 until height) for (x in 0 until width) {
            val i = y * width + x
            if (!solid[i]) continue
            // The forward pass reads only left and upper neighbours, which are already final for
            // this pass. A 5-pixel solid run between clear pixels becomes 3, 6, 9, … and the
            // backward pass turns it into 3, 6, 9, 6, 3.
            depth[i] = minOf(
                far,
                at(x - 1, y) + 3,
                at(x, y - 1) + 3,
                at(x - 1, y - 1) + 4,
                at(x + 1, y - 1) + 4,
            )
        }
        // The backward pass brings in right and lower neighbours in reverse order, so each min
        // sees values already updated in this pass.
        for (y in height - 1 downTo 0) for (x in width - 1 downTo 0) {
            val i = y * width + x
            if (!solid[i]) continue
            depth[i] = minOf(
                depth[i],
                at(x + 1, y) + 3,
                at(x, y + 1) + 3,
                at(x + 1, y + 1) + 4,
                at(x - 1, y + 1) + 4,
            )
        }
        return depth
    }

    /** Whether every ARGB channel of [a] and [b] differs by at most [tolerance]. */
    private fun matches(a: Int, b: Int, tolerance: Int): Boolean =
        channelDelta(a, b, 24) <= tolerance &&
            channelDelta(a, b, 16) <= tolerance &&
            channelDelta(a, b, 8) <= tolerance &&
            channelDelta(a, b, 0) <= tolerance

    /**
     * Shift 24 is alpha, 16 red, 8 green, 0 blue. The 0xFF mask drops the sign bits that shr
     * carries down from the alpha byte.
     */
    private fun channelDelta(a: Int, b: Int, shift: Int): Int =
        abs((a shr shift and 0xFF) - (b shr shift and 0xFF))
}
