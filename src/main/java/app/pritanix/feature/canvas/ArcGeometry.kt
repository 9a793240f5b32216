package app.pritanix.feature.canvas

import kotlin.ranges.coerceIn

/**
 * Geometry of an arc of the given [radius] centred horizontally in [width].
 */
class ArcGeometry(val width: Float, val radius: Float = width * 0.87f) {
    private val centerX = width / 2f

    /** Y on the arc at horizontal x, offset by [apex]. */
    fun y(apex: Float, x: Float): Float {
        val dx = kotlin.math.abs(x - centerX)
        // With width 100 the radius is 87: dx 0 gives y = apex, dx 87 gives apex + 87, and past
        // that y grows one per unit of dx.
        return radius + apex +
            if (dx >= radius) dx - radius
            else -kotlin.math.sqrt(radius * radius - dx * dx)
    }

    /** Evenly spread values over [start, end]; a single value sits in the middle. */
    fun spread(count: Int, start: Float, end: Float): List<Float> = when {
        count <= 0 -> emptyList()
        // Handled apart because the general case divides by count - 1.
        count == 1 -> listOf((start + end) / 2f)
        else -> List(count) { i -> start + (end - start) * i / (count - 1) }
    }

    /**
     * Horizontal position in [start, end] for [value] in [min, max].
     * The ratio is clamped so out-of-range values settle at the edges.
     */
    fun xFor(value: Float, min: Float, max: Float, start: Float, end: Float): Float {
        // An empty or inverted range would divide by zero or flip the axis, so every value maps to
        // start.
        if (max <= min) return start
        val fraction = ((value - min) / (max - min)).coerceIn(0f, 1f)
        return start + (end - start) * fraction
    }

    /** Inverse of xFor. */
    fun valueFor(x: Float, min: Float, max: Float, start: Float, end: Float): Float {
        if (end <= start) return min
        val fraction = ((x - start) / (end - start)).coerceIn(0f, 1f)
        return min + (max - min) * fraction
    }
}
