package app.pritanix.domain.drawing

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Compacts the edit log against the unposted marks: drops additions and changes whose mark is
 * neither present nor held by an erasure, and puts an Added for each unlogged unposted mark first.
 */
private fun normalized(log: List<DraftEdit>, unposted: List<Mark>): List<DraftEdit> {
    val present = unposted.map { it.id }.toSet()
    val erased = log.filterIsInstance<DraftEdit.Erased>()
    val held = erased.flatMap { it.removed }.map { it.value.id }.toSet()
    // Keep erasures, and additions or changes whose mark is still present or held by an erasure.
    val kept = log.filter { edit ->
        when (edit) {
            is DraftEdit.Added -> edit.mark.id in present || edit.mark.id in held
            is DraftEdit.Erased -> true
            is DraftEdit.Changed -> edit.after.id in present || edit.after.id in held
        }
    }
    // Unposted marks without an Added entry get one, placed first in draw order.
    val logged = kept.filterIsInstance<DraftEdit.Added>().map { it.mark.id }.toSet()
    val synthesized = unposted.filter { it.id !in logged }.map { DraftEdit.Added(it) }
    return synthesized + kept
}

/** Re-inserts erased marks at their former indices, skipping ids that are already present. */
private fun List<Mark>.restoring(removed: List<IndexedValue<Mark>>): List<Mark> {
    val have = map { it.id }.toSet()
    val result = toMutableList()
    for ((index, mark) in removed.sortedBy { it.index }) {
        // Ascending index order lets earlier restores shift later ones into place; an index past
        // the end appends, e.g. index 5 into two marks lands at 2.
        if (mark.id !in have) result.add(index.coerceAtMost(result.size), mark)
    }
    return result
}

/** Whether [point] lies within [radius] of the stroke's outline. */
fun Stroke.touches(point: NormalizedPoint, radius: Float): Boolean {
    val reach = width / 2f + radius
    // With no points the loop below runs zero times, so an empty stroke never touches.
    if (points.size == 1) return distance(points[0], point) <= reach
    for (index in 0 until points.size - 1) {
        if (distanceToSegment(point, points[index], points[index + 1]) <= reach) return true
    }
    return false
}

private fun distance(a: NormalizedPoint, b: NormalizedPoint): Float =
    hypot(a.x - b.x, a.y - b.y)

private fun distanceToSegment(point: NormalizedPoint, start: NormalizedPoint, end: NormalizedPoint): Float {
    val dx = end.x - start.x
    val dy = end.y - start.y
    // A degenerate segment is a single point.
    if (abs(dx) < 1e-6f && abs(dy) < 1e-6f) return distance(start, point)
    // t projects the point onto the segment; clamping keeps the nearest point on it, e.g. (2,1)
    // against (0,0)-(1,0) gives t=2, clamped 1, distance 1.
    val t = ((point.x - start.x) * dx + (point.y - start.y) * dy) / (dx * dx + dy * dy)
    val clamped = max(0f, min(1f, t))
    return hypot(point.x - (start.x + clamped * dx), point.y - (start.y + clamped * dy))
}
