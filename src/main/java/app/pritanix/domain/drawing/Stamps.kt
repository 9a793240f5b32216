package app.pritanix.domain.drawing

import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Stamp-brush geometry: where the stamps go along one stroke.
 *
 * The path is sampled at ARC-LENGTH intervals, never per point, so the rate at which
 * a device reports samples does not show in the result.
 *
 * A following tip takes its direction from a fixed distance behind the stamp (see
 * [ArcPath.steadyDegrees]), not from the last few samples.
 *
 * y is scaled by 1 / aspect so that both axes are measured in the same unit.
 */
internal object Stamps {
    /** Intensity used where a point has neither pressure nor a speed reading. */
    const val NEUTRAL_INTENSITY = 0.5f

    /** Smallest distance between two consecutive stamps. */
    const val MIN_STEP = 0.0005f

    /** Smallest trailing distance a following tip reads its heading over. */
    const val MIN_STEADY_REACH = 0.01f

    /**
     * Share of a new speed reading blended into the estimate when the dynamics set no
     * settle time.
     */
    const val SPEED_SMOOTHING = 0.3f
    const val MAX_STAMPS = 20_000

    fun along(stroke: Stroke, spec: BrushSpec, aspect: Float): List<Stamp> {
        val tip =
            when (val stamp = spec.stamp) {
                null -> return emptyList()
                is StampSpec.Procedural -> stamp
            }
        val points = stroke.points
        if (points.isEmpty()) return emptyList()

        // aspect must be non-zero. For example, with aspect 2, y = 0.5 becomes 0.25.
        val invAspect = 1f / aspect
        val xs = FloatArray(points.size) { points[it].x }
        val ys = FloatArray(points.size) { points[it].y * invAspect }
        val width = spec.renderedWidth(stroke.width)
        val intensity = intensities(points, xs, ys, spec.dynamics, width)
        val dynamics = spec.dynamics
        val noise = StrokeNoise(stroke.strokeId)
        val stamps = ArrayList<Stamp>()

        val following = if (tip.followsStroke) ArcPath(xs, ys) else null
        val steadyReach = max(3f * width, MIN_STEADY_REACH)
        val (firstDx, firstDy) = firstDirection(xs, ys)
        emit(
            noise, width, dynamics, tip, stamps, invAspect, following, steadyReach,
            xs[0], ys[0], firstDx, firstDy, intensity[0], arcLength = 0f,
        )

        var due = stepAt(tip, width, dynamics, intensity[0])
        var walked = 0f
        for (i in 1 until points.size) {
            val dx = xs[i] - xs[i - 1]
            val dy = ys[i] - ys[i - 1]
            val len = sqrt(dx * dx + dy * dy)
            // A repeated point is skipped, so its segment is never divided by zero and the pending
            // distance is left unchanged.
            if (len == 0f) continue
            val dirX = dx / len
            val dirY = dy / len
            // Intensity is interpolated between the segment's two points by distance.
            var placed = 0f
            var here = 0f
            while (len - placed >= due) {
                // At the cap, the stamps placed so far are returned and the rest of the stroke is
                // dropped.
                if (stamps.size >= MAX_STAMPS) return stamps
                placed += due
                here = intensity[i - 1] + (intensity[i] - intensity[i - 1]) * (placed / len)
                emit(
                    noise, width, dynamics, tip, stamps, invAspect,
                    following, steadyReach,
                    xs[i - 1] + dx * (placed / len), ys[i - 1] + dy * (placed / len),
                    dirX, dirY, here, arcLength = walked + placed,
                )
                due = stepAt(tip, width, dynamics, here)
            }
            // Spacing that outlived this segment carries across the corner.
            due -= len - placed
            walked += len
        }
        return stamps
    }

    /**
     * Whether a following tip has enough painted length behind it for a steady
     * heading. Tips that do not follow the stroke are always settled.
     */
    fun settled(stroke: Stroke, spec: BrushSpec, aspect: Float): Boolean {
        val tip = spec.stamp as? StampSpec.Procedural ?: return true
        if (!tip.followsStroke) return true
        val points = stroke.points
        val invAspect = 1f / aspect
        // The same reach [along] uses.
        val reach = max(spec.renderedWidth(stroke.width) * 3f, MIN_STEADY_REACH)
        var painted = 0f
        for (i in 1 until points.size) {
            val dx = points[i].x - points[i - 1].x
            val dy = (points[i].y - points[i - 1].y) * invAspect
            painted += sqrt(dx * dx + dy * dy)
            if (painted >= reach) return true
        }
        // Without [reach] of painted length, which includes any stroke of fewer than two points,
        // the tip is not settled.
        return false
    }

    /**
     * One stamp at ([x], [y]), scattered across the path direction and jittered in
     * angle, size and flow.
     */
    private fun emit(
        noise: StrokeNoise,
        width: Float,
        dynamics: DynamicsSpec,
        tip: StampSpec.Procedural,
        stamps: ArrayList<Stamp>,
        invAspect: Float,
        path: ArcPath?,
        steadyReach: Float,
        x: Float,
        y: Float,
        dirX: Float,
        dirY: Float,
        intensity: Float,
        arcLength: Float,
    ) {
        // Each stamp takes four draws in this fixed order. Adding, removing or reordering a draw
        // changes which draw feeds each property for every later stamp of the stroke.
        val scatterDraw = noise.next()
        val angleDraw = noise.next()
        val sizeDraw = noise.next()
        val opaqueDraw = noise.next()

        // For example, with a sizeJitter of 0.2, a draw of 1 gives 0.8 and a draw of -1 gives 1.
        val growth = 1f - tip.sizeJitter * (sizeDraw + 1f) / 2f
        val diameter = dynamics.size(intensity) * width * growth
        val spread = tip.scatter * diameter * scatterDraw
        // Offset perpendicular to the path direction.
        val px = x - dirY * spread
        // Dividing by invAspect undoes the y scaling, which returns y to canvas units. x was never
        // scaled.
        val py = (y + dirX * spread) / invAspect
        val angle = tip.angleDegrees + tip.angleJitterDegrees * angleDraw +
            (path?.steadyDegrees(arcLength, steadyReach, dirX, dirY) ?: 0f)
        val opacity = tip.flow * dynamics.flow(intensity) * (1f - tip.flowJitter * (opaqueDraw + 1f) / 2f)
        stamps.add(Stamp(px, py, diameter, angle, opacity))
    }

    /** Distance to the next stamp at [intensity]. */
    private fun stepAt(tip: StampSpec.Procedural, width: Float, dynamics: DynamicsSpec, intensity: Float): Float =
        max(tip.spacing * width * dynamics.size(intensity), MIN_STEP)

    /**
     * Per-point intensity in [0, 1]: the reported pressure where there is one,
     * otherwise a value derived from the smoothed drawing speed, with the change
     * between neighbouring points limited by the taper.
     */
    private fun intensities(
        points: List<NormalizedPoint>,
        xs: FloatArray,
        ys: FloatArray,
        dynamics: DynamicsSpec,
        width: Float,
    ): FloatArray {
        val out = FloatArray(points.size) { NEUTRAL_INTENSITY }
        var speed = -1f // not yet read: the first timed pair seeds the estimate
        val sizeRange = (dynamics.maxSize - dynamics.minSize) * width
        val renderedRate =
            if (dynamics.maxTaper > 0f && sizeRange > 0f) dynamics.maxTaper / sizeRange else 0f
        var prev = -1f // previous intensity, for the change cap; -1 = not yet seeded
        for (i in points.indices) {
            val p = points[i].pressure
            if (p != null) {
                // A point with pressure skips the speed path and leaves prev untouched, so the
                // taper cap compares against the last speed-derived value.
                out[i] = p.coerceIn(0f, 1f)
                continue
            }
            // The first point borrows the timing of the first segment.
            val prior = if (i == 0) 0 else i - 1
            val current = if (i == 0) 1 else i
            // With a single point there is no segment to time, so it keeps NEUTRAL_INTENSITY.
            if (current >= points.size) continue
            val t0 = points[prior].timeOffsetMillis
            val t1 = points[current].timeOffsetMillis
            if (t0 == null || t1 == null) continue

            val dt = t1 - t0
            // If time stands still or runs backwards between points, the previous speed estimate
            // is kept.
            if (dt > 0) {
                val dx = xs[current] - xs[prior]
                val dy = ys[current] - ys[prior]
                // Distance per second. For example, 0.02 travelled over 10 ms gives 2.
                val instant = sqrt(dx * dx + dy * dy) * 1000f / dt
                // Exponential smoothing over elapsed time when a settle time is set,
                // a fixed share per reading otherwise.
                val a =
                    if (dynamics.speedSettleMillis > 0f) {
                        // When dt equals the settle time, the new reading gets about 63% of the
                        // weight.
                        1f - exp(-dt / dynamics.speedSettleMillis)
                    } else {
                        SPEED_SMOOTHING
                    }
                speed = if (speed < 0f) instant else speed + a * (instant - speed)
            }
            if (speed < 0f) continue

            val norm = (speed / dynamics.fastSpeed).coerceIn(0f, 1f)
            var target =
                when (dynamics.speed) {
                    // Fast reads light; inverted, fast reads heavy.
                    SpeedResponse.SLOW_IS_HEAVY -> 1f - norm
                    SpeedResponse.FAST_IS_HEAVY -> norm
                }

            // Limit the change from the previous intensity by the distance travelled.
            if (renderedRate > 0f && prev >= 0f && i > 0) {
                val dx = xs[i] - xs[i - 1]
                val dy = ys[i] - ys[i - 1]
                val allowed = sqrt(dx * dx + dy * dy) * renderedRate
                target = target.coerceIn(prev - allowed, prev + allowed)
            }
            prev = target
            out[i] = target
        }
        return out
    }

    /** The first segment with any length: the stroke's opening heading. */
    private fun firstDirection(
        xs: FloatArray,
        ys: FloatArray,
    ): Pair<Float, Float> {
        for (i in 1 until xs.size) {
            val dx = xs[i] - xs[0]
            val dy = ys[i] - ys[0]
            val len = sqrt(dx * dx + dy * dy)
            if (len > 0f) return dx / len to dy / len
        }
        // If every point coincides, the heading defaults to +x.
        return 1f to 0f
    }

    /** The stroke's points with their cumulative arc lengths, for reading positions by distance. */
    private class ArcPath(
        private val xs: FloatArray,
        private val ys: FloatArray,
    ) {
        private val arcs = FloatArray(xs.size)
        private val total: Float

        init {
            for (i in 1 until xs.size) {
                val dx = xs[i] - xs[i - 1]
                val dy = ys[i] - ys[i - 1]
                arcs[i] = arcs[i - 1] + sqrt(dx * dx + dy * dy)
            }
            total = arcs.last()
        }

        private fun pointAt(s: Float): Pair<Float, Float> {
            val t = s.coerceIn(0f, total)
            var i = 1
            // Stops at the first point whose arc length reaches t, or at the last point.
            while (i < arcs.size - 1 && arcs[i] < t) i++
            if (arcs.size == 1) return xs[0] to ys[0]
            val span = arcs[i] - arcs[i - 1]
            // A zero-length segment yields its start point.
            val u = if (span <= 0f) 0f else (t - arcs[i - 1]) / span
            return (xs[i - 1] + u * (xs[i] - xs[i - 1])) to (ys[i - 1] + u * (ys[i] - ys[i - 1]))
        }

        /**
         * The heading at arc length [s]: the chord across the trailing [reach] of path
         * ending at [s], or at [reach] while [s] is still shorter than it. When that
         * chord has no length, the given fallback direction is used.
         */
        fun steadyDegrees(
            s: Float,
            reach: Float,
            fallbackDx: Float,
            fallbackDy: Float,
        ): Float {
            // Until the stroke is [reach] long, the window is fixed at [0, reach], so early stamps
            // share the opening heading. For example, with reach 0.03 and s 0.01, the chord runs
            // from 0 to 0.03, or to [total] if that is shorter.
            val end = if (s < reach) min(reach, total) else s
            val start = max(0f, end - reach)
            val (x0, y0) = pointAt(start)
            val (x1, y1) = pointAt(end)
            var dx = x1 - x0
            var dy = y1 - y0
            // Written as a negation so that a NaN length also falls back to the given direction.
            if (!(dx * dx + dy * dy > 0f)) {
                dx = fallbackDx
                dy = fallbackDy
            }
            // Degrees in (-180, 180].
            return Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
        }
    }
}
