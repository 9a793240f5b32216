package app.pritanix.feature.canvas

import android.graphics.Bitmap
import android.graphics.Canvas

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas

import app.pritanix.core.drawing.StrokePainter
import app.pritanix.domain.drawing.BrushSpec
import app.pritanix.domain.drawing.CanvasGeometry
import app.pritanix.domain.drawing.StampSpec
import app.pritanix.domain.drawing.Stamps
import app.pritanix.domain.drawing.Stroke

import kotlin.math.roundToInt

/**
 * A bitmap that stamps the *growing* procedural stroke incrementally: the stamps of
 * the settled points are pressed into a held bitmap once, and each frame only
 * presses the stamps past them on top of it.
 */
internal class GrowingStroke {
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    private var drawing: List<Any?>? = null
    private var pressedPoints = 0
    private var pressedStamps = 0

    /**
     * Paints [stroke] inside [box] onto [target]. [settled] counts the leading points
     * whose stamps may be pressed into the held bitmap for good.
     */
    fun draw(target: DrawScope, box: CanvasGeometry.Box, stroke: Stroke, spec: BrushSpec, settled: Int) {
        // Only procedural tips are drawn here. Any other stamp returns without painting.
        val tip = spec.stamp as? StampSpec.Procedural ?: return

        val width = target.size.width.roundToInt()
        val height = target.size.height.roundToInt()
        if (width <= 0 || height <= 0 || box.width <= 0f || box.height <= 0f) return

        // The held bitmap is the only state that survives frame to frame. Anything
        // that could have changed what a pressed stamp looks like resets it:
        // resizing the view, or a stroke that is not the stroke being built.
        var image = bitmap
        if (image == null || image.width != width || image.height != height) {
            image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap = image
            canvas = Canvas(image)
            drawing = null
        }
        // Any change to these values (stroke, tool, colour, width, box or view size) wipes
        // everything pressed so far.
        val identity: List<Any?> = listOf(stroke.strokeId, stroke.tool, stroke.colorArgb, stroke.width, box, width, height)
        if (identity != drawing) {
            // Clears to fully transparent, so old stamps cannot show under the new stroke.
            image.eraseColor(0)
            pressedStamps = 0
            pressedPoints = 0
            drawing = identity
        }

        val aspect = box.width / box.height

        // Stamps of points that can no longer change are pressed into the held
        // bitmap, so they are never rasterised again.
        val settledEnd = settled.coerceIn(0, stroke.points.size)
        val settledStroke = stroke.copy(points = stroke.points.subList(0, settledEnd))
        if (settledEnd > pressedPoints && Stamps.settled(settledStroke, spec, aspect)) {
            val settledStamps = Stamps.along(settledStroke, spec, aspect)
            val onto = requireNotNull(canvas)
            onto.save()
            onto.translate(box.left, box.top)
            StrokePainter.press(onto, tip, settledStamps, stroke.colorArgb, box.width, box.height, pressedStamps)
            onto.restore()
            // From here on the held bitmap stands for the first pressedStamps stamps.
            pressedStamps = settledStamps.size
            pressedPoints = settledEnd
        }

        val stamps = Stamps.along(stroke, spec, aspect)

        // One layer, so the held and the live stamps take the stroke's alpha together.
        val nativeCanvas = target.drawContext.canvas.nativeCanvas
        val layer = nativeCanvas.saveLayerAlpha(
            box.left, box.top, box.left + box.width, box.top + box.height,
            StrokePainter.layerAlpha(spec, stroke),
        )
        // The bitmap is drawn before the translate because its stamps were pressed with the box
        // offset already applied.
        nativeCanvas.drawBitmap(image, 0f, 0f, null)
        nativeCanvas.translate(box.left, box.top)
        StrokePainter.press(
            nativeCanvas, tip, stamps, stroke.colorArgb, box.width, box.height,
            pressedStamps.coerceAtMost(stamps.size),
        )
        // Restoring to the saved count undoes both the translate and the alpha layer.
        nativeCanvas.restoreToCount(layer)
    }
}
