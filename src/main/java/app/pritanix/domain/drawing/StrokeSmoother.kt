package app.pritanix.domain.drawing

import kotlin.math.exp

/**
 * Smooths one stroke a point at a time.
 *
 * Each point is replaced by a Gaussian-weighted least-squares line fitted to
 * its neighbours in time, evaluated at the point's own time. Points whose
 * window can no longer gain new neighbours are counted as [settled].
 */
internal class StrokeSmoother(private val smoothing: Smoothing) {
    private val raw = mutableListOf<NormalizedPoint>()
    private val times = mutableListOf<Float>()
    private val steadied = mutableListOf<NormalizedPoint>()

    /** How many leading points will not change again. */
    var settled = 0
        private set

    /** The steadied stroke so far, in draw order. */
    val points: List<NormalizedPoint> get() = steadied

    fun add(point: NormalizedPoint) {
        // A sample without a timestamp is placed 8 ms after the previous one, so the first such
        // sample gets time 0.
        val time = point.timeOffsetMillis?.toFloat()
            ?: ((times.lastOrNull() ?: -NOMINAL_INTERVAL_MILLIS) + NOMINAL_INTERVAL_MILLIS)

        raw += point
        times += time
        steadied += point

        val cutoff = WINDOW_SIGMAS * smoothing.sigmaMillis

        // Recompute every point that has not settled yet.
        for (i in settled until raw.size) steadied[i] = steady(i)

        // A point settles once the newest time is more than 3 sigmas past it. With rising times,
        // no later sample can enter its window.
        while (settled < raw.size && (time - times[settled]) > cutoff) settled++
    }

    /**
     * The position this point should be drawn at: the fitted line through its
     * neighbours, evaluated at the point's time.
     */
    private fun steady(index: Int): NormalizedPoint {
        // The newest point is kept exactly as sampled.
        if (index == raw.lastIndex) return raw[index]

        val target = times[index]
        val cutoff = WINDOW_SIGMAS * smoothing.sigmaMillis
        val twoSigmaSquared = 2f * smoothing.sigmaMillis * smoothing.sigmaMillis

        var first = index
        while (first > 0 && target - times[first - 1] <= cutoff) first--
        var last = index
        while (last < raw.lastIndex && times[last + 1] - target <= cutoff) last++

        // Weighted least-squares fits x and y separately against time.
        var w = 0f; var st = 0f; var sa = 0f // sums of weight, weight·dt, weight·dt²
        var cx = 0f; var cy = 0f             // weighted sums of x, y
        var sx = 0f; var sy = 0f             // weighted sums of dt·x, dt·y
        for (i in first..last) {
            val dt = times[i] - target
            val g = exp(-dt * dt / twoSigmaSquared)
            w += g; st += g * dt; sa += g * dt * dt
            cx += g * raw[i].x; cy += g * raw[i].y
            sx += g * dt * raw[i].x; sy += g * dt * raw[i].y
        }

        // Dividing by w² gives the weighted variance of dt. If only the point itself is in the
        // window, then w=1, st=0 and sa=0, so this is 0.
        val determinant = w * sa - st * st
        // Too little spread in time to fit a slope: use the weighted mean.
        if (determinant <= w * w * MIN_SPREAD_MILLIS_SQUARED) {
            return raw[index].copy(x = cx / w, y = cy / w)
        }

        // The fitted line is evaluated at dt = 0, which gives its intercept.
        return raw[index].copy(
            x = (sa * cx - st * sx) / determinant,
            y = (sa * cy - st * sy) / determinant,
        )
    }

    private companion object {
        /** Neighbours further away than this many smoothing sigmas are ignored. */
        const val WINDOW_SIGMAS = 3f

        /** The interval assumed for a sample that carries no timestamp. */
        const val NOMINAL_INTERVAL_MILLIS = 8f

        /** The smallest weighted time spread for which a slope is fitted. */
        const val MIN_SPREAD_MILLIS_SQUARED = 1f
    }
}
