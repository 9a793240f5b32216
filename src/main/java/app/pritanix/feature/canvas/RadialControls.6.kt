package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.ColourMath
import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.Tool

private fun DrawScope.drawFan(
    geometry: ArcGeometry,
    w: Float,
    rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    tall: Float,
    rowApex: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    density: Density,
    sliderStart: Float,
    sliderEnd: Float,
    colorArgb: Int,
    imageFrame: ImageFrame?,
    textLook: TextWriting,
    checker: ImageBitmap,
    tool: Tool,
    width: Float,
    opacity: Float,
    sizeEnabled: Boolean,
    opacityEnabled: Boolean,
    boxOpacityEnabled: Boolean,
    borderEnabled: Boolean,
) {
    // The opacity rows use a 12 dp track instead of this one.
    val track = 10.dp.toPx()

    // The fill — everything below the outer arc, filled in so it plainly
    // covers anything beneath it.
    val dome = Path().apply {
        // The outer arc is sampled every 8 px. The last sample can fall short of w, so the extra
        // lineTo after the loop closes the gap. With w = 1084, the loop stops at 1080 and the edge
        // point adds 1084.
        moveTo(0f, geometry.y(0f, 0f))
        var x = 0f
        while (x <= w) {
            lineTo(x, geometry.y(0f, x))
            x += 8f
        }
        lineTo(w, geometry.y(0f, w))
        lineTo(w, size.height)
        lineTo(0f, size.height)
        close()
    }
    // The fill is drawn before any arc or slider so that all of them land on top of it.
    drawPath(dome, NibiColors.background)

    // Faint guide arcs, one per visible fan row.
    FanRow.entries.forEach { row ->
        val a = alphaOf(rowAlpha, row)
        if (a <= 0f) return@forEach
        // Each guide arc sits row.half dp below its row's apex.
        val apex = rowY(tall, rowApex, density, row) + px(density, row.half.dp)
        drawPath(
            arcPath(geometry, apex, px(density, 16.dp), w - px(density, 16.dp)),
            NibiColors.moss.copy(alpha = a * 0.6f),
            style = Stroke(width = 1.dp.toPx()),
        )
    }

    // One slider per visible slider row; rows faded out completely are skipped.
    FanRow.entries.filter { it.isSlider }.forEach { row ->
        val alpha = alphaOf(rowAlpha, row)
        if (alpha <= 0f) return@forEach
        val apex = rowY(tall, rowApex, density, row)
        val value = sliderValue(tool, width, opacity, textLook, imageFrame, row)
        // This maps the value from sliderMin(row)..1 onto the pixel span sliderStart..sliderEnd.
        val thumbX = geometry.xFor(value, sliderMin(row), 1f, sliderStart, sliderEnd)
        val enabled = sliderEnabled(sizeEnabled, opacityEnabled, boxOpacityEnabled, borderEnabled, row)

        when (row) {
            FanRow.SIZE, FanRow.BORDER_WIDTH -> {
                val c = if (row == FanRow.SIZE) visibleColour(colorArgb)
                else visibleColour(imageFrame?.argb ?: -1)
                drawPath(
                    arcPath(geometry, apex, sliderStart, sliderEnd),
                    NibiColors.surfaceElevated.copy(alpha = alpha),
                    style = Stroke(width = track, cap = StrokeCap.Round),
                )
                // Coloured from the start of the track up to the thumb.
                if (enabled) {
                    drawPath(
                        arcPath(geometry, apex, sliderStart, thumbX),
                        c.copy(alpha = alpha),
                        style = Stroke(width = track, cap = StrokeCap.Round),
                    )
                    // The thumb grows with the value: 10 dp at 0, 16 dp at 0.5 and 22 dp at 1.
                    drawThumb(Offset(thumbX, geometry.y(apex, thumbX)), (10.dp + 12.dp * value).toPx(), alpha)
                }
            }

            FanRow.OPACITY, FanRow.BOX_OPACITY -> {
                val c = if (row == FanRow.OPACITY) {
                    visibleColour(colorArgb)
                } else {
                    // OR-ing in 0xFF000000 forces the colour opaque. A missing background becomes
                    // -1, which is opaque white.
                    Color((textLook.backgroundArgb ?: -1) or 0xFF000000.toInt())
                }
                drawPath(
                    arcPath(geometry, apex, sliderStart, sliderEnd),
                    NibiColors.surfaceElevated.copy(alpha = alpha),
                    style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round),
                )
                // Disabled rows keep only the bare track, with no fill and no thumb.
                if (enabled) {
                    val filled = arcPath(geometry, apex, sliderStart, thumbX)
                    // The checker goes down first, so the transparent end of the gradient drawn
                    // over it reads as see-through.
                    drawPath(
                        filled,
                        ShaderBrush(ImageShader(checker, TileMode.Repeated, TileMode.Repeated)),
                        alpha = alpha,
                        style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round),
                    )
                    // The gradient spans the whole track, from sliderStart to sliderEnd, not just
                    // the filled part. A given x therefore keeps the same shade wherever the thumb
                    // is.
                    drawPath(
                        filled,
                        Brush.horizontalGradient(
                            listOf(c.copy(alpha = 0f), c),
                            startX = sliderStart, endX = sliderEnd,
                        ),
                        alpha = alpha,
                        style = Stroke(width = 12.dp.toPx(), cap = StrokeCap.Round),
                    )
                    drawThumb(Offset(thumbX, geometry.y(apex, thumbX)), 11.dp.toPx(), alpha)
                }
            }

            // A white preview square over a faint dark shadow, its corners
            // rounded to the current value.
            FanRow.CORNER_RADIUS -> {
                drawPath(
                    arcPath(geometry, apex, sliderStart, sliderEnd),
                    NibiColors.surfaceElevated.copy(alpha = alpha),
                    style = Stroke(width = track, cap = StrokeCap.Round),
                )
                val side = 22.dp.toPx()
                val centre = Offset(thumbX, geometry.y(apex, thumbX))
                // At value 1 the radius is half the side, 11 dp, so the preview becomes a circle.
                // At 0 it stays square.
                val radius = CornerRadius(side / 2f * value)
                // The shadow sits 2 px lower and is 1.5 px larger than the white square drawn over
                // it.
                drawRoundRect(
                    Color.Black.copy(alpha = alpha * 0.3f),
                    centre - Offset(side / 2f, side / 2f - 2f),
                    Size(side + 1.5f, side + 1.5f), radius,
                )
                drawRoundRect(
                    Color.White.copy(alpha = alpha),
                    centre - Offset(side / 2f, side / 2f),
                    Size(side, side), radius,
                )
            }

            else -> Unit
        }
    }
}

// Colours too dark to see on the fan show as the secondary text colour instead.
private fun visibleColour(argb: Int): Color =
    if (ColourMath.luminance(argb or 0xFF000000.toInt()) > 0.06) Color(argb or 0xFF000000.toInt())
    else NibiColors.textSecondary

// Hands a slider's new value to whichever callback owns the row.
private fun sliderChange(
    row: FanRow,
    onSize: (Float) -> Unit,
    onOpacity: (Float) -> Unit,
    onBoxOpacity: (Float) -> Unit,
    onFrameWidth: (Float) -> Unit,
    onFrameCorner: (Float) -> Unit,
): (Float) -> Unit = {
    setSlider(onSize, onOpacity, onBoxOpacity, onFrameWidth, onFrameCorner, row, it)
}

// Places a slider's touch area just above its row.
private fun sliderOffset(
    row: FanRow,
    tall: Float,
    rowApex: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    density: Density,
): Density.() -> IntOffset = {
    IntOffset(0, (rowY(tall, rowApex, density, row) - px(density, 16.dp)).roundToInt())
}

/**
 * A null pick is dropped, so clearing a selection never reaches onColour.
 */
private fun colourPicked(onColour: (Int) -> Unit): (Int?) -> Unit = { argb ->
    if (argb != null) onColour(argb)
}

private fun textColourPicked(onTextColour: (Int) -> Unit): (Int?) -> Unit = { argb ->
    if (argb != null) onTextColour(argb)
}

/**
 * The alpha is read inside the layer block, so each animation frame updates the layer.
 */
private fun rowFade(
    row: FanRow,
    rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>,
): GraphicsLayerScope.() -> Unit = {
    alpha = alphaOf(rowAlpha, row)
}

/**
 * Clearing works by handing null to the pick, which the pick wrappers then ignore.
 */
private fun clearPick(pick: (Int?) -> Unit): () -> Unit = { pick(null) }

// Centres the first swatch on the arc; it is drawn larger while nothing is chosen.
private fun swatchOffset(
    chosen: Int?,
    xs: List<Float>,
    geometry: ArcGeometry,
    apex: Float,
    density: Density,
): Density.() -> IntOffset = {
    val d = px(density, if (chosen == null) 36.dp else 30.dp)
    IntOffset((xs[0] - d / 2f).roundToInt(), (geometry.y(apex, xs[0]) - d / 2f).roundToInt())
}

/**
 * The rotation is returned as a lambda, so the value is read each time it is called rather than
 * once.
 */
private fun paletteRotation(paletteTurn: Animatable<Float, AnimationVector1D>): () -> Float = {
    paletteTurn.value
}

private fun swatchPicked(pick: (Int?) -> Unit): (Int) -> Unit = { pick(it) }
