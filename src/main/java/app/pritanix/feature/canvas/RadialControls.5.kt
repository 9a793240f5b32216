package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.pritanix.domain.drawing.ImageFrame
import app.pritanix.domain.drawing.Tool
import kotlin.ranges.coerceIn

private fun radialFanPx(density: Density, dp: Dp): Float = with(density) { dp.toPx() }
/**
 * getValue throws NoSuchElementException when the row has no entry, so every FanRow drawn needs an
 * Animatable in rowAlpha; the same holds for rowApex below.
 */
private fun radialFanAlphaOf(
    rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    row: FanRow,
): Float = rowAlpha.getValue(row).value

/**
 * The apex is in dp and measured up from the bottom edge `tall`: with tall = 800px, apex 40dp and
 * density 2, the row sits at y = 720px.
 */
private fun radialFanRowY(
    tall: Float,
    rowApex: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    density: Density,
    row: FanRow,
) = tall - radialFanPx(density, rowApex.getValue(row).value.dp)

/** The row's current slider position as a 0f..1f fraction. */
private fun radialFanSliderValue(
    tool: Tool,
    width: Float,
    opacity: Float,
    textWriting: TextWriting,
    imageFrame: ImageFrame?,
    row: FanRow,
): Float = when (row) {
    FanRow.SIZE -> CanvasPalette.fractionOf(tool, width)
    FanRow.OPACITY -> opacity
    FanRow.BOX_OPACITY -> textWriting.boxOpacity
    // The frame's border width runs from 0 to 0.12; scale it to a fraction.
    FanRow.BORDER_WIDTH -> ((imageFrame?.width ?: 0f) / 0.12f).coerceIn(0f, 1f)
    // Used directly as the fraction and, unlike the border width, not clamped; a null frame reads
    // as 0.
    FanRow.CORNER_RADIUS -> imageFrame?.corner ?: 0f
    FanRow.COLOR -> 0f // no slider
}

/** Whether the row's slider currently accepts input. */
private fun radialFanSliderEnabled(
    sizeEnabled: Boolean,
    opacityEnabled: Boolean,
    boxOpacityEnabled: Boolean,
    borderEnabled: Boolean,
    row: FanRow,
): Boolean = when (row) {
    FanRow.SIZE -> sizeEnabled
    FanRow.OPACITY -> opacityEnabled
    FanRow.BOX_OPACITY -> boxOpacityEnabled
    // Corner radius and color accept input whatever the flags say.
    FanRow.CORNER_RADIUS -> true
    FanRow.BORDER_WIDTH -> borderEnabled
    FanRow.COLOR -> true
}

/** The row's slider lower bound: the opacity rows start at 3%, so they never write 0. */
internal fun radialFanSliderMin(row: FanRow): Float = when (row) {
    FanRow.OPACITY, FanRow.BOX_OPACITY -> 0.03f
    else -> 0f
}

/** Writes a 0f..1f slider `value` through the row's setter. */
private fun radialFanSetSlider(
    onSize: (Float) -> Unit,
    onOpacity: (Float) -> Unit,
    onBoxOpacity: (Float) -> Unit,
    onFrameWidth: (Float) -> Unit,
    onFrameCorner: (Float) -> Unit,
    row: FanRow,
    value: Float,
) {
    when (row) {
        FanRow.SIZE -> onSize(value)
        FanRow.OPACITY -> onOpacity(value)
        FanRow.BOX_OPACITY -> onBoxOpacity(value)
        // Maps the fraction back to the border width's 0..0.12 range.
        FanRow.BORDER_WIDTH -> onFrameWidth(0.12f * value)
        FanRow.CORNER_RADIUS -> onFrameCorner(value)
        FanRow.COLOR -> {} // no slider to set
    }
}
