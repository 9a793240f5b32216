package app.pritanix.domain.drawing

/** What a stroke fundamentally does to the drawing. Everything else about a brush is derived
 * from this plus the numbers in [BrushSpec]. */
enum class BrushPaint {
    /** A ribbon centred on the stroke's points. */
    LINE,

    /** The whole canvas, as the fill tool paints. */
    WHOLE_CANVAS,

    /** No ink, as the eraser paints. */
    NOTHING,
}
