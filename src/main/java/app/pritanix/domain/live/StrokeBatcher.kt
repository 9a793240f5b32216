package app.pritanix.domain.live

import app.pritanix.domain.drawing.Brushes
import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Tool

/**
 * Batches one open stroke's incoming points into outgoing [LiveStrokeOperation.Points] operations,
 * flushed when the batch reaches [maxPoints] or [maxDelayMillis] has elapsed since the last flush.
 *
 * Clock-injected: every call takes the current time rather than reading a clock. One stroke at a
 * time: [begin] while a stroke is already open replaces the previous one (its buffered, unsent
 * points are thrown away) rather than starting a nested stroke.
 */
class StrokeBatcher(
    private val maxPoints: Int = MAX_POINTS_PER_BATCH,
    private val maxDelayMillis: Long = MAX_BATCH_DELAY_MILLIS,
) {
    /**
     * Null means no stroke is open; add, drain, end and cancel then return nothing.
     */
    private var openStrokeId: String? = null
    private var pending: MutableList<NormalizedPoint> = mutableListOf()
    /**
     * Also reset in begin, so the first delay window counts from the stroke's first point.
     */
    private var lastFlushMillis: Long = 0L

    /**
     * Starts a new stroke, returning the [LiveStrokeOperation.Begin] for it. Any previously open
     * stroke is dropped (see the class kdoc). The version is always taken from [Brushes.current]
     * for [tool], never from the caller.
     */
    fun begin(
        strokeId: String,
        tool: Tool,
        colorArgb: Int,
        width: Float,
        point: NormalizedPoint,
        nowMillis: Long,
    ): LiveStrokeOperation {
        openStrokeId = strokeId
        // Replacing the buffer drops any unsent points of a stroke that was still open.
        pending = mutableListOf()
        lastFlushMillis = nowMillis
        return LiveStrokeOperation.Begin(
            strokeId = strokeId,
            tool = tool,
            colorArgb = colorArgb,
            width = width,
            points = listOf(point),
            brushVersion = Brushes.current(tool).version,
        )
    }

    /**
     * Buffers [point] into the open stroke. Returns a [LiveStrokeOperation.Points] if this call
     * reached either flush threshold, otherwise null (keep batching). Returns null outright when no
     * stroke is open.
     */
    fun add(point: NormalizedPoint, nowMillis: Long): LiveStrokeOperation? {
        val strokeId = openStrokeId ?: return null
        pending += point
        // Either threshold flushes. With the defaults, the 16th buffered point flushes at once.
        // After begin at 1000, a single point added at 1050 also flushes. The begin point travels
        // in Begin and is never buffered.
        return if (pending.size >= maxPoints || nowMillis - lastFlushMillis >= maxDelayMillis) {
            flush(strokeId, nowMillis)
        } else {
            null
        }
    }

    /**
     * Flushes the open stroke's buffered points once the delay threshold has been reached, so a
     * paused pointer never strands a buffered tail past [maxDelayMillis]. Returns null when nothing
     * is buffered, no stroke is open, or the delay threshold hasn't been reached yet.
     */
    fun drain(nowMillis: Long): LiveStrokeOperation? {
        val strokeId = openStrokeId ?: return null
        // Only the time threshold applies here, because add already flushes on size.
        if (pending.isEmpty() || nowMillis - lastFlushMillis < maxDelayMillis) return null
        return flush(strokeId, nowMillis)
    }

    /**
     * Pointer lifted: flushes any remaining buffered points (if any) followed by [LiveStrokeOperation.End],
     * or just [LiveStrokeOperation.End] when nothing is buffered, then closes the open stroke.
     * Returns an empty list when no stroke was open.
     */
    fun end(nowMillis: Long): List<LiveStrokeOperation> =
        close(nowMillis, emitEnd = true)

    /**
     * Abandons the open stroke: its buffered points are dropped without being flushed and a
     * [LiveStrokeOperation.Cancel] is returned. Returns an empty list when no stroke was open.
     */
    fun cancel(): List<LiveStrokeOperation> =
        close(nowMillis = 0, emitEnd = false)

    /**
     * cancel passes 0 for nowMillis, and it is never read because flush runs only when emitEnd is
     * true.
     */
    private fun close(nowMillis: Long, emitEnd: Boolean): List<LiveStrokeOperation> {
        val strokeId = openStrokeId ?: return emptyList()
        // Flushed before the stroke is cleared, so a trailing Points always comes before End.
        val trailing = if (emitEnd) flush(strokeId, nowMillis) else null
        openStrokeId = null
        pending = mutableListOf()
        return buildList {
            trailing?.let { add(it) }
            add(if (emitEnd) LiveStrokeOperation.End(strokeId) else LiveStrokeOperation.Cancel(strokeId))
        }
    }

    private fun flush(strokeId: String, nowMillis: Long): LiveStrokeOperation? {
        if (pending.isEmpty()) return null
        // toList copies the buffer, so the emitted batch keeps its points after pending is
        // replaced.
        val batch = LiveStrokeOperation.Points(strokeId, pending.toList())
        pending = mutableListOf()
        // Only a non-empty flush restarts the delay window; an empty one leaves it unchanged.
        lastFlushMillis = nowMillis
        return batch
    }

    companion object {
        /** Default flush thresholds. */
        const val MAX_POINTS_PER_BATCH: Int = 16
        const val MAX_BATCH_DELAY_MILLIS: Long = 50L
    }
}
