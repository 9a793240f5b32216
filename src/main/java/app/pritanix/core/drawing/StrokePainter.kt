package app.pritanix.core.drawing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import app.pritanix.domain.drawing.BrushCap
import app.pritanix.domain.drawing.BrushPaint
import app.pritanix.domain.drawing.BrushSpec
import app.pritanix.domain.drawing.Stamp
import app.pritanix.domain.drawing.StampSpec
import app.pritanix.domain.drawing.StampTip
import app.pritanix.domain.drawing.Stamps
import app.pritanix.domain.drawing.Stroke
import app.pritanix.domain.drawing.brush
import kotlin.math.roundToInt

/**
 * Paints one [Stroke]: line fills, whole-canvas fills and procedural stamp
 * taps. Image stamps are not painted here.
 */
object StrokePainter {
    /**
     * Paint one stroke. [width] and [height] are the canvas size in pixels;
     * normalized points scale against them and normalized widths against
     * [width]. [colourArgb] overrides the stroke's colour; [spec] defaults to
     * the stroke's brush.
     */
    fun paint(
        canvas: Canvas,
        stroke: Stroke,
        width: Float,
        height: Float,
        colourArgb: Int? = null,
        spec: BrushSpec = stroke.brush,
    ) {
        // WHOLE_CANVAS floods the canvas with the fill paint whatever the stroke's points are.
        when (spec.paint) {
            BrushPaint.NOTHING -> Unit
            BrushPaint.WHOLE_CANVAS -> {
                val paint = paintFor(spec, stroke, width, colourArgb).apply { style = Paint.Style.FILL }
                canvas.drawRect(0f, 0f, width, height, paint)
            }
            BrushPaint.LINE -> {
                if (spec.stamp == null) {
                    line(canvas, spec, stroke, width, height, colourArgb)
                } else {
                    stamped(canvas, spec, stroke, width, height, colourArgb)
                }
            }
        }
    }

    /**
     * Bake a stamped stroke into one layer bounded by the stamps' reach, then
     * composite it once at [layerAlpha].
     */
    private fun stamped(
        canvas: Canvas,
        spec: BrushSpec,
        stroke: Stroke,
        canvasWidth: Float,
        canvasHeight: Float,
        colourArgb: Int?,
    ) {
        // Guards the aspect-ratio division below and avoids a zero-area layer.
        if (canvasWidth <= 0f || canvasHeight <= 0f) return
        // Only procedural tips are pressed; any other stamp spec paints nothing.
        val tip = spec.stamp as? StampSpec.Procedural ?: return
        val stamps = Stamps.along(stroke, spec, canvasWidth / canvasHeight)
        if (stamps.isEmpty()) return
        val reach =
            stamps.fold(RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE)) { bounds, stamp ->
                val r = stamp.size * canvasWidth
                bounds.apply {
                    left = minOf(left, stamp.x * canvasWidth - r)
                    top = minOf(top, stamp.y * canvasHeight - r)
                    right = maxOf(right, stamp.x * canvasWidth + r)
                    bottom = maxOf(bottom, stamp.y * canvasHeight + r)
                }
            }
        // Stamps blend among themselves inside the layer, and the stroke's alpha is applied once
        // on composite. Overlapping stamps therefore don't compound the opacity.
        val layer = canvas.saveLayerAlpha(reach, layerAlpha(spec, stroke, colourArgb))
        // press replaces the colour's alpha byte, so only its RGB matters here.
        press(canvas, tip, stamps, colourArgb ?: stroke.colorArgb, canvasWidth, canvasHeight)
        canvas.restoreToCount(layer)
    }

    /** The stroke colour's alpha and the brush opacity compound; a colour
     *  override composites the layer fully opaque. */
    fun layerAlpha(
        spec: BrushSpec,
        stroke: Stroke,
        colourArgb: Int? = null,
    ): Int {
        if (colourArgb != null) return 255
        // Example: a colour alpha of 0x80 (≈0.502) with opacity 0.5 gives 64.
        val strokeAlpha = ((stroke.colorArgb ushr 24) and 0xFF) / 255f
        return (spec.opacity * strokeAlpha * 255f).roundToInt().coerceIn(0, 255)
    }

    /** Draws the stamps from [from] until [to] with the procedural [tip],
     *  one draw call per stamp. */
    fun press(
        canvas: Canvas,
        tip: StampSpec.Procedural,
        stamps: List<Stamp>,
        colourArgb: Int,
        width: Float,
        height: Float,
        from: Int = 0,
        to: Int = stamps.size,
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { style = Paint.Style.FILL }
        // Hardness of 1 or more is a hard edge and needs no mask.
        val soft = if (tip.hardness >= 1f) null else softMask(tip.hardness)
        // A round tip with roundness 1 looks the same at any angle, so it skips the transform.
        val elongated = tip.roundness < 1f || tip.tip == StampTip.SQUARE
        val dstRect = RectF()
        for (i in from until to) {
            val stamp = stamps[i]
            // The 0.5 px floor keeps very small stamps visible.
            val radius = maxOf(stamp.size * width / 2f, 0.5f)
            val alpha = (stamp.alpha * 255f).roundToInt().coerceIn(0, 255)
            if (alpha == 0) continue
            // The stamp's alpha replaces the colour's own alpha byte.
            paint.color = ((alpha shl 24) or (colourArgb and 0x00FFFFFF))
            val cx = stamp.x * width
            val cy = stamp.y * height
            if (!elongated) {
                // Round, unrotated tip: a plain circle or the soft mask scaled to the dot box.
                if (soft == null) {
                    canvas.drawCircle(cx, cy, radius, paint)
                } else {
                    dstRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
                    canvas.drawBitmap(soft, null, dstRect, paint)
                }
                continue
            }
            canvas.save()
            canvas.translate(cx, cy)
            canvas.rotate(stamp.angleDegrees)
            // Canvas transforms apply to drawn coordinates in reverse call order. The tip is
            // squashed along its own y, then rotated, then moved to (cx, cy).
            canvas.scale(1f, tip.roundness)
            if (soft != null) {
                // Diameter 2*radius before the y-squash, same footprint as the hard path.
                dstRect.set(-radius, -radius, radius, radius)
                canvas.drawBitmap(soft, null, dstRect, paint)
            } else {
                when (tip.tip) {
                    StampTip.ROUND -> canvas.drawCircle(0f, 0f, radius, paint)
                    StampTip.SQUARE -> canvas.drawRect(-radius, -radius, radius, radius, paint)
                }
            }
            // Restores per stamp so transforms never accumulate across the loop.
            canvas.restore()
        }
    }

    /** One cached alpha mask per distinct hardness: opaque out to [hardness]
     *  of the radius, then fading radially to transparent at the edge. */
    private const val SOFT_MASK_PX = 256
    /**
     * Keyed by exact Float. Each distinct hardness keeps a 256×256 ALPHA_8 bitmap of 64 KB.
     */
    private val softMasks = HashMap<Float, Bitmap>()

    /**
     * Serializes access to the HashMap, which has no locking of its own.
     */
    @Synchronized
    private fun softMask(hardness: Float): Bitmap =
        softMasks.getOrPut(hardness) {
            // ALPHA_8 keeps only coverage, and drawBitmap tints it with the Paint's colour, so one
            // mask serves every stamp colour.
            val bitmap = Bitmap.createBitmap(SOFT_MASK_PX, SOFT_MASK_PX, Bitmap.Config.ALPHA_8)
            val mid = SOFT_MASK_PX / 2f
            // Solid from the centre out to hardness × radius, transparent at radius 128. Hardness
            // 0.5 stays opaque within 64 px. CLAMP leaves the corners transparent.
            val shader =
                RadialGradient(
                    mid,
                    mid,
                    mid,
                    intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0x00FFFFFF),
                    floatArrayOf(0f, hardness, 1f),
                    Shader.TileMode.CLAMP,
                )
            Canvas(bitmap).drawRect(
                0f,
                0f,
                SOFT_MASK_PX.toFloat(),
                SOFT_MASK_PX.toFloat(),
                Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader },
            )
            bitmap
        }

    private fun line(
        canvas: Canvas,
        spec: BrushSpec,
        stroke: Stroke,
        canvasWidth: Float,
        canvasHeight: Float,
        colourArgb: Int?,
    ) {
        val points = stroke.points
        if (points.isEmpty()) return
        val paint = paintFor(spec, stroke, canvasWidth, colourArgb)
        if (points.size == 1) {
            // A single pointer-down; render a dot at the stroke width.
            paint.style = Paint.Style.FILL
            // The radius is half the stroke width so the dot matches the line thickness.
            canvas.drawCircle(
                points[0].x * canvasWidth,
                points[0].y * canvasHeight,
                paint.strokeWidth / 2f,
                paint,
            )
            return
        }
        val path =
            Path().apply {
                moveTo(points[0].x * canvasWidth, points[0].y * canvasHeight)
                for (i in 1 until points.size) {
                    lineTo(points[i].x * canvasWidth, points[i].y * canvasHeight)
                }
            }
        canvas.drawPath(path, paint)
    }

    private fun paintFor(
        spec: BrushSpec,
        stroke: Stroke,
        canvasWidth: Float,
        colourArgb: Int?,
    ): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // An override replaces renderedArgb entirely, alpha included.
            color = colourArgb ?: spec.renderedArgb(stroke.colorArgb)
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeCap =
                when (spec.cap) {
                    BrushCap.ROUND -> Paint.Cap.ROUND
                    BrushCap.SQUARE -> Paint.Cap.SQUARE
                }
            // Normalized width scales by canvas width only, so height doesn't change thickness.
            strokeWidth = spec.renderedWidth(stroke.width) * canvasWidth
        }
}
