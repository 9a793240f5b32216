package app.pritanix.data.outbox

import app.pritanix.domain.drawing.Stroke

/** Comma-separated names of the fields in which two strokes differ, or "" if none. */
internal fun strokeDifferences(a: Stroke, b: Stroke): String = listOfNotNull(
    "author".takeIf { a.authorUserId != b.authorUserId || a.authorDeviceId != b.authorDeviceId },
    "tool".takeIf { a.tool != b.tool },
    "color".takeIf { a.colorArgb != b.colorArgb },
    "width".takeIf { a.width != b.width },
    "brushVersion".takeIf { a.brushVersion != b.brushVersion },
    "pointCount".takeIf { a.points.size != b.points.size },
    "points".takeIf { a.points.size == b.points.size && a.points != b.points },
).joinToString(",")
