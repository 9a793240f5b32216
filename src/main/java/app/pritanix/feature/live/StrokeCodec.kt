/*
 * Translates live stroke operations between the domain LiveStrokeOperation type and the stroke
 * fields of the wire envelope. encode returns a copy of the given envelope with one of four stroke
 * fields set, chosen by the operation's subtype. Tools become integer codes and points are copied
 * field by field. decode goes the other way: it checks the stroke fields in a fixed order and
 * validates the first one present, returning null whenever a check fails. The private tool and
 * point helpers are the only translation between the two representations, so both directions share
 * the same mapping.
 */
package app.pritanix.feature.live

import app.pritanix.domain.drawing.NormalizedPoint
import app.pritanix.domain.drawing.Tool
import app.pritanix.domain.live.LiveStrokeOperation
import app.pritanix.feature.live.wire.EnvelopeDto
import app.pritanix.feature.live.wire.PointDto
import app.pritanix.feature.live.wire.StrokeBeginDto
import app.pritanix.feature.live.wire.StrokeCancelDto
import app.pritanix.feature.live.wire.StrokeEndDto
import app.pritanix.feature.live.wire.StrokePointsDto

/**
 * Maps domain LiveStrokeOperation to/from the stroke fields of the wire
 * envelope.
 *
 * Tool encoding: every domain Tool has its own fixed wire value.
 *
 * Decoded `tool` must be a defined wire value — if a peer sends a tool
 * we don't recognize, we drop the message (return null from decode) rather
 * than inventing a mapping for it.
 */
object StrokeCodec {
    /**
     * Wire codes run from 0 to 8 and must stay distinct, because both directions map tools by
     * these integers alone; renumbering one changes which tool any peer decodes from it.
     */
    private const val TOOL_BRUSH = 0
    private const val TOOL_ERASER = 1
    private const val TOOL_PEN = 2
    private const val TOOL_HIGHLIGHTER = 3
    private const val TOOL_FILL = 4
    private const val TOOL_PENCIL = 5
    private const val TOOL_MARKER = 6
    private const val TOOL_AIRBRUSH = 7
    private const val TOOL_CALLIGRAPHY = 8

    /** Wraps [operation] into the [envelope]'s matching stroke field. */
    fun encode(envelope: EnvelopeDto, operation: LiveStrokeOperation): EnvelopeDto =
        when (operation) {
            is LiveStrokeOperation.Begin ->
                envelope.copy(
                    strokeBegin = StrokeBeginDto(
                        strokeId = operation.strokeId,
                        tool = wireTool(operation.tool),
                        colorArgb = operation.colorArgb,
                        width = operation.width,
                        points = operation.points.map(::wirePoint),
                        brushVersion = operation.brushVersion,
                    ),
                )
            is LiveStrokeOperation.Points ->
                envelope.copy(
                    strokePoints = StrokePointsDto(
                        strokeId = operation.strokeId,
                        points = operation.points.map(::wirePoint),
                    ),
                )
            is LiveStrokeOperation.End ->
                envelope.copy(strokeEnd = StrokeEndDto(strokeId = operation.strokeId))
            is LiveStrokeOperation.Cancel ->
                envelope.copy(strokeCancel = StrokeCancelDto(strokeId = operation.strokeId))
        }

    /**
     * Extracts the stroke-sync operation from [envelope], or null if it
     * carries none. Returns null (not a fallback) for an invalid payload.
     */
    fun decode(envelope: EnvelopeDto): LiveStrokeOperation? {
        // The first non-null field decides the result in the order begin, points, end, cancel, so
        // an envelope carrying both strokeBegin and strokeEnd yields only the Begin, and an
        // invalid strokeBegin returns null without looking at later fields.
        envelope.strokeBegin?.let { begin ->
            val tool = domainTool(begin.tool) ?: return null
            // Reject a non-positive width or an empty strokeId.
            if (begin.width <= 0f || begin.strokeId.isEmpty()) return null
            // A brushVersion of zero or below is raised to 1, so -3 becomes 1 while 2 stays 2;
            // colorArgb and the points pass through unchecked.
            return LiveStrokeOperation.Begin(
                strokeId = begin.strokeId,
                tool = tool,
                colorArgb = begin.colorArgb,
                width = begin.width,
                points = begin.points.map(::domainPoint),
                brushVersion = begin.brushVersion.coerceAtLeast(1),
            )
        }
        // Points, End and Cancel only require a non-empty strokeId; coordinates and pressure are
        // not range-checked here.
        envelope.strokePoints?.let { points ->
            if (points.strokeId.isEmpty()) return null
            return LiveStrokeOperation.Points(
                strokeId = points.strokeId,
                points = points.points.map(::domainPoint),
            )
        }
        envelope.strokeEnd?.let { end ->
            if (end.strokeId.isEmpty()) return null
            return LiveStrokeOperation.End(end.strokeId)
        }
        envelope.strokeCancel?.let { cancel ->
            if (cancel.strokeId.isEmpty()) return null
            return LiveStrokeOperation.Cancel(cancel.strokeId)
        }
        // No stroke field set means the envelope carries some other payload, so null here does not
        // signal an error.
        return null
    }

    /**
     * The when has no else branch, so the compiler demands a case for each Tool value, and a new
     * tool needs a wire code here and in domainTool.
     */
    private fun wireTool(tool: Tool): Int =
        when (tool) {
            Tool.PEN -> TOOL_PEN
            Tool.BRUSH -> TOOL_BRUSH
            Tool.HIGHLIGHTER -> TOOL_HIGHLIGHTER
            Tool.FILL -> TOOL_FILL
            Tool.ERASER -> TOOL_ERASER
            Tool.PENCIL -> TOOL_PENCIL
            Tool.MARKER -> TOOL_MARKER
            Tool.AIRBRUSH -> TOOL_AIRBRUSH
            Tool.CALLIGRAPHY -> TOOL_CALLIGRAPHY
        }

    /**
     * Reverse of wireTool; any integer outside 0 to 8 reaches else and makes decode reject the
     * message.
     */
    private fun domainTool(tool: Int): Tool? =
        when (tool) {
            TOOL_BRUSH -> Tool.BRUSH
            TOOL_ERASER -> Tool.ERASER
            TOOL_PEN -> Tool.PEN
            TOOL_HIGHLIGHTER -> Tool.HIGHLIGHTER
            TOOL_FILL -> Tool.FILL
            TOOL_PENCIL -> Tool.PENCIL
            TOOL_MARKER -> Tool.MARKER
            TOOL_AIRBRUSH -> Tool.AIRBRUSH
            TOOL_CALLIGRAPHY -> Tool.CALLIGRAPHY
            else -> null
        }

    /**
     * Both point mappings copy all four fields without clamping, so an encode then decode yields
     * equal coordinates, pressure and time offset.
     */
    private fun wirePoint(point: NormalizedPoint): PointDto =
        PointDto(x = point.x, y = point.y, pressure = point.pressure, timeOffsetMillis = point.timeOffsetMillis)

    private fun domainPoint(point: PointDto): NormalizedPoint =
        NormalizedPoint(x = point.x, y = point.y, pressure = point.pressure, timeOffsetMillis = point.timeOffsetMillis)
}
