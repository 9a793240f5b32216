/*
 * Places the canvas on screen and converts coordinates. box letterboxes the aspect ratio into the
 * surface, viewed zooms and pans that base box, and the conversion functions map normalized 0..1
 * coordinates to and from whichever box they are passed.
 */
package app.pritanix.domain.drawing

import kotlin.ranges.coerceIn

/**
 * Pure geometry for the drawing surface: maps between surface pixels and
 * normalized canvas coordinates.
 */
object CanvasGeometry {

    const val MAX_ZOOM = 6f

    /** The drawable rectangle in surface pixels. */
    data class Box(
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
    )

    /** Fits [aspectRatio] inside the viewport and centers the result. */
    fun box(surfaceWidth: Float, surfaceHeight: Float, aspectRatio: CanvasAspectRatio): Box {
        /**
         * A zero box here would make toNormalized divide by zero, so callers should not convert
         * points until the surface has a size.
         */
        if (surfaceWidth <= 0f || surfaceHeight <= 0f) return Box(0f, 0f, 0f, 0f)

        val viewportRatio = surfaceWidth / surfaceHeight
        val canvasRatio = aspectRatio.ratio
        /**
         * Example: a 1000×1000 surface (ratio 1) with a 3:4 canvas (0.75) is wider than the
         * canvas, so height limits it, giving 750×1000 at left 125.
         */
        val drawableWidth = if (viewportRatio < canvasRatio) surfaceWidth else surfaceHeight * canvasRatio
        val drawableHeight = if (viewportRatio < canvasRatio) surfaceWidth / canvasRatio else surfaceHeight

        return Box(
            left = (surfaceWidth - drawableWidth) / 2f,
            top = (surfaceHeight - drawableHeight) / 2f,
            width = drawableWidth,
            height = drawableHeight,
        )
    }

    /** Applies gesture transformation to the base box without clipping the result. */
    fun viewed(box: Box, scale: Float, panX: Float, panY: Float): Box {
        val clampedScale = scale.coerceIn(1f, MAX_ZOOM)
        val width = box.width * clampedScale
        val height = box.height * clampedScale
        // Overflow is how far the zoomed box extends past the base box on each side. Clamping pan
        // to ±overflow keeps the base box covered. At scale 2 on a 600-wide box, overflow is 300.
        val overflowX = (width - box.width) / 2f
        val overflowY = (height - box.height) / 2f

        return Box(
            left = box.left - overflowX + panX.coerceIn(-overflowX, overflowX),
            top = box.top - overflowY + panY.coerceIn(-overflowY, overflowY),
            width = width,
            height = height,
        )
    }

    fun toSurfaceX(box: Box, x: Float): Float = box.left + x * box.width
    fun toSurfaceY(box: Box, y: Float): Float = box.top + y * box.height
    fun toSurfaceWidth(box: Box, width: Float): Float = width * box.width

    /**
     * This inverts toSurfaceX and toSurfaceY; surface points outside the box give values outside
     * 0..1, which isInside rejects.
     */
    fun toNormalized(box: Box, surfaceX: Float, surfaceY: Float): NormalizedPoint =
        NormalizedPoint(
            x = (surfaceX - box.left) / box.width,
            y = (surfaceY - box.top) / box.height,
        )

    fun isInside(point: NormalizedPoint): Boolean =
        point.x in 0f..1f && point.y in 0f..1f
}
