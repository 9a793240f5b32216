package app.pritanix.domain.drawing

/** The brushes, in one place. Each tool keeps all its versions, so a stored stroke replays
 * with the brush it was drawn with. */
object Brushes {
    /** The tools offered for drawing, in order. */
    val offered: List<Tool> = listOf(
        Tool.PEN, Tool.PENCIL, Tool.BRUSH, Tool.CALLIGRAPHY, Tool.AIRBRUSH,
        Tool.HIGHLIGHTER, Tool.FILL, Tool.ERASER,
    )

    /** The brush in force: the newest version of [tool]. */
    fun current(tool: Tool): BrushSpec = versionsOf(tool).last()

    /** The brush a stroke was drawn with: the newest version of [tool] not newer than
     * [version]; a version older than all of them resolves to the first, never to null. */
    fun spec(tool: Tool, version: Int): BrushSpec {
        val versions = versionsOf(tool)
        // With BRUSH at versions 1, 2 and 3: version 5 gives v3, version 2 gives v2, and version 0
        // gives v1. This relies on the list being oldest first.
        return versions.lastOrNull { it.version <= version } ?: versions.first()
    }

    /** Every version of [tool], oldest first. */
    private fun versionsOf(tool: Tool): List<BrushSpec> = when (tool) {
        // Each list must keep at least one spec, so first and last never throw. Versions must also
        // rise, oldest first: current takes the last, and spec takes the last one not newer. A new
        // version goes at the end.
        Tool.PEN -> listOf(PEN_V1)
        Tool.BRUSH -> listOf(BRUSH_V1, BRUSH_V2, BRUSH_V3)
        Tool.HIGHLIGHTER -> listOf(HIGHLIGHTER_V1, HIGHLIGHTER_V2, HIGHLIGHTER_V3)
        Tool.FILL -> listOf(FILL_V1)
        Tool.ERASER -> listOf(ERASER_V1)
        Tool.PENCIL -> listOf(PENCIL_V1, PENCIL_V2)
        // MARKER is not in offered but keeps its versions, so its stored strokes still resolve.
        Tool.MARKER -> listOf(MARKER_V1)
        Tool.AIRBRUSH -> listOf(AIRBRUSH_V1)
        Tool.CALLIGRAPHY -> listOf(CALLIGRAPHY_V1)
    }

    /**
     * Stored strokes replay through these exact numbers, so altering a published version changes
     * strokes already drawn with it.
     */
    private val PEN_V1 = BrushSpec(
        tool = Tool.PEN,
        version = 1,
        name = "Pen",
        paint = BrushPaint.LINE,
        defaultWidth = .009f,
        widthFactor = 1f,
        opacity = 1f,
        cap = BrushCap.ROUND,
        smoothing = Smoothing.LIGHT,
    )

    // v1 is a plain line; v2 is a stamped stroke with pressure and speed dynamics; v3 is v2
    // with further dynamics set.
    private val BRUSH_V1 = BrushSpec(
        tool = Tool.BRUSH,
        version = 1,
        name = "Brush",
        paint = BrushPaint.LINE,
        defaultWidth = .012f,
        widthFactor = 1f,
        opacity = 1f,
        cap = BrushCap.ROUND,
        smoothing = Smoothing.LIGHT,
    )

    /**
     * The stamp here is what allows dynamics at all, since BrushSpec rejects dynamics on a plain
     * line.
     */
    private val BRUSH_V2 = BrushSpec(
        tool = Tool.BRUSH,
        version = 2,
        name = "Brush",
        paint = BrushPaint.LINE,
        defaultWidth = .012f,
        widthFactor = 1f,
        opacity = 1f,
        cap = BrushCap.ROUND,
        stamp = StampSpec.Procedural(spacing = .08f, flow = 1f),
        dynamics = DynamicsSpec(
            minSize = .45f,
            maxSize = 1.6f,
            fastSpeed = 2f,
            speed = SpeedResponse.FAST_IS_HEAVY,
        ),
        smoothing = Smoothing.LIGHT,
    )

    /**
     * A copy reads its base when it is constructed, so each copy must be declared after the spec
     * it copies. Placed before it, the base is still null.
     */
    private val BRUSH_V3 = BRUSH_V2.copy(
        version = 3,
        dynamics = BRUSH_V2.dynamics.copy(speedSettleMillis = 70f, maxTaper = .35f),
    )

    /**
     * Drawn at three times the stored width, so .0245 renders at .0735. Opacity .35 turns an
     * opaque colour's alpha of 255 into 89.
     */
    private val HIGHLIGHTER_V1 = BrushSpec(
        tool = Tool.HIGHLIGHTER,
        version = 1,
        name = "Highlight",
        paint = BrushPaint.LINE,
        defaultWidth = .0245f,
        widthFactor = 3f,
        opacity = .35f,
        cap = BrushCap.SQUARE,
        smoothing = Smoothing.STRONG,
    )

    // v1 drawn opaque, with its translucency moved to the default opacity instead.
    private val HIGHLIGHTER_V2 = HIGHLIGHTER_V1.copy(
        version = 2,
        opacity = 1f,
        defaultOpacity = .35f,
    )

    // v2 laid down as square stamps that turn with the stroke.
    private val HIGHLIGHTER_V3 = HIGHLIGHTER_V2.copy(
        version = 3,
        stamp = StampSpec.Procedural(
            spacing = .05f,
            flow = 1f,
            tip = StampTip.SQUARE,
            roundness = .34f,
            angleDegrees = 90f,
            followsStroke = true,
        ),
    )

    private val FILL_V1 = BrushSpec(
        tool = Tool.FILL,
        version = 1,
        name = "Fill",
        paint = BrushPaint.WHOLE_CANVAS,
        defaultWidth = .012f,
        widthFactor = 1f,
        opacity = 1f,
        cap = BrushCap.ROUND,
    )

    private val ERASER_V1 = BrushSpec(
        tool = Tool.ERASER,
        version = 1,
        name = "Erase",
        paint = BrushPaint.NOTHING,
        defaultWidth = .03f,
        widthFactor = 1f,
        opacity = 1f,
        cap = BrushCap.ROUND,
    )

    /**
     * At opacity .9, an opaque colour's alpha of 255 becomes 230.
     */
    private val PENCIL_V1 = BrushSpec(
        tool = Tool.PENCIL,
        version = 1,
        name = "Pencil",
        paint = BrushPaint.LINE,
        defaultWidth = .004f,
        widthFactor = 1f,
        opacity = 0.9f,
        cap = BrushCap.ROUND,
        stamp = StampSpec.Procedural(
            spacing = .15f,
            flow = .5f,
            hardness = .6f,
            scatter = .35f,
            angleJitterDegrees = 180f,
            sizeJitter = .5f,
            flowJitter = .6f,
        ),
        dynamics = DynamicsSpec(
            minSize = .7f, maxSize = 1.2f,
            minFlow = .5f, maxFlow = 1f,
        ),
        smoothing = Smoothing.LIGHT,
    )

    // v1 drawn opaque, with its translucency moved to the default opacity instead.
    private val PENCIL_V2 = PENCIL_V1.copy(
        version = 2,
        opacity = 1f,
        defaultOpacity = .9f,
    )

    private val MARKER_V1 = BrushSpec(
        tool = Tool.MARKER,
        version = 1,
        name = "Marker",
        paint = BrushPaint.LINE,
        defaultWidth = .02f,
        widthFactor = 1f,
        opacity = 0.85f,
        cap = BrushCap.ROUND,
        stamp = StampSpec.Procedural(spacing = .08f, flow = 1f, hardness = .9f),
        dynamics = DynamicsSpec(minSize = .85f, maxSize = 1.05f),
        smoothing = Smoothing.LIGHT,
    )

    private val AIRBRUSH_V1 = BrushSpec(
        tool = Tool.AIRBRUSH,
        version = 1,
        name = "Airbrush",
        paint = BrushPaint.LINE,
        defaultWidth = .08f,
        widthFactor = 1f,
        opacity = 1f,
        cap = BrushCap.ROUND,
        stamp = StampSpec.Procedural(spacing = .05f, flow = .06f, hardness = 0f),
        dynamics = DynamicsSpec(
            minSize = .8f, maxSize = 1.1f,
            minFlow = .3f, maxFlow = 1f,
            fastSpeed = 1f,
        ),
        smoothing = Smoothing.LIGHT,
    )

    // A flattened stamp held at a fixed -45°, so the line's width follows its direction.
    private val CALLIGRAPHY_V1 = BrushSpec(
        tool = Tool.CALLIGRAPHY,
        version = 1,
        name = "Calligraphy",
        paint = BrushPaint.LINE,
        defaultWidth = .02f,
        widthFactor = 1f,
        opacity = 1f,
        cap = BrushCap.ROUND,
        stamp = StampSpec.Procedural(spacing = .04f, flow = 1f, angleDegrees = -45f, roundness = .2f),
        dynamics = DynamicsSpec(minSize = .75f, maxSize = 1.1f),
        smoothing = Smoothing.LIGHT,
    )
}
