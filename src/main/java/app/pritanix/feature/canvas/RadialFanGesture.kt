package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import app.pritanix.domain.drawing.TextFont
import app.pritanix.domain.drawing.Tool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.enums.EnumEntries
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * One radial-fan gesture.
 *
 * A touch down on a visible palette row turns the palette. A touch down on the font row or the tool arc
 * turns that wheel once the drag passes the touch slop; the drag then owns the touch (`consume()`), and on
 * lift the wheel settles and the entry it lands on is picked.
 */
internal suspend fun AwaitPointerEventScope.radialFanGesture(
    paletteTurn: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    density: Density,
    reach: Float,
    fontWheel: Animatable<Float, AnimationVector1D>,
    wheel: Animatable<Float, AnimationVector1D>,
    step: Float,
    fonts: EnumEntries<TextFont>,
    rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    rowApex: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    shownPalette: State<ShownPalette>,
    stepPalette: State<(Int) -> Unit>,
    pickFont: State<(TextFont) -> Unit>,
    pickTool: State<(Tool) -> Unit>,
    pickWrite: State<() -> Unit>,
    pickImage: State<() -> Unit>,
) {
    // Initial pass with requireUnconsumed off sees every down before child handlers do, even one a
    // child already took.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val tall = size.height.toFloat()
    val flat = ArcGeometry(size.width.toFloat(), 2f * size.width)
    val arc = ArcGeometry(size.width.toFloat())
    fun near(row: FanRow) = hitRow(down, arc, rowAlpha, tall, rowApex, row)
    if (FanRow.entries.any { it.isPalette && near(it) }) {
        // A touch on a visible palette row turns the palette.
        val shown = shownPalette.value
        if (shown.count > 1) {
            val f = paletteRowWidth(size.width, density.density)
            turnPalette(down, paletteTurn, scope, f) { settled ->
                settlePalette(shown, stepPalette, settled)
            }
        }
        // A palette touch returns even with one palette, so it never falls through to the font row
        // or tool arc.
        return
    }
    // Otherwise a touch on the font row or on the tool arc turns that wheel.
    val onFonts = showing(rowAlpha, FanRow.FONTS) &&
        abs(down.position.y - arc.y(rowY(tall, rowApex, FanRow.FONTS), down.position.x)) < reach
    // The tool arc is hit-tested without a visibility check, unlike the font row.
    val onTools = abs(down.position.y - flat.y(tall - 48.dp.toPx(), down.position.x)) < reach
    if (!onFonts && !onTools) return
    // When the touch is near both, the font row wins.
    val turning = if (onFonts) fontWheel else wheel
    val pitch = if (onFonts) fontPitch(size.width.toFloat(), this) else step
    var dragged = 0f
    var scrolling = false
    while (true) {
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        // A down whose pointer vanishes from the event ends the gesture like a lift.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.changedToUp()) {
            // The lift is consumed only after a drag, so a drag never ends as a child's tap.
            if (scrolling) change.consume()
            break
        }
        val dx = change.positionChange().x
        dragged += dx
        // Horizontal movement is summed until it passes the touch slop; until then nothing is
        // consumed, so a tap still reaches the children.
        if (!scrolling && abs(dragged) > viewConfiguration.touchSlop) scrolling = true
        if (scrolling) {
            change.consume()
            // Turn the wheel by this drag step.
            scope.launch { radialFanSnapTurning(turning, dx, pitch) }
        }
    }
    // A touch that never passed the slop picks nothing.
    if (!scrolling) return
    // Settle to the nearest entry and pick it. The font row lands on a font, the tool arc on a wheel item.
    scope.launch { radialFanSettleTurning(turning) }
    if (onFonts) pickFont.value(fonts[settledTool(fonts.size, turning.value)])
    else when (val item = wheelItems[settledTool(wheelItems.size, turning.value)]) {
        is WheelItem.Brush -> pickTool.value(item.tool)
        WheelItem.Write -> pickWrite.value()
        WheelItem.Image -> pickImage.value()
    }
}

/** One fan row's arc height above the bottom edge, in pixels. */
private fun AwaitPointerEventScope.rowY(
    tall: Float,
    rowApex: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    row: FanRow,
) = tall - rowApex.getValue(row).value.dp.toPx()

/** A row counts as showing once its reveal passes the halfway mark. */
private fun showing(rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>, row: FanRow) =
    rowAlpha.getValue(row).value > 0.5f

/** Whether the touch down lands on this visible row's arc, within [PaletteReach]. */
private fun AwaitPointerEventScope.hitRow(
    down: PointerInputChange,
    arc: ArcGeometry,
    rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    tall: Float,
    rowApex: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    row: FanRow,
) = showing(rowAlpha, row) &&
    abs(down.position.y - arc.y(rowY(tall, rowApex, row), down.position.x)) < PaletteReach.toPx()

/** Step the palette by the difference between the settled index and the shown one, when there is one. */
private fun settlePalette(shown: ShownPalette, stepPalette: State<(Int) -> Unit>, settled: Int) {
    // floorMod wraps a settled index of any sign into 0 until count, e.g. -1 with 5 palettes gives
    // 4; the step is then taken from the shown index.
    val delta = nearestTurn(shown.index.toFloat(), Math.floorMod(settled, shown.count), shown.count).roundToInt() - shown.index
    if (delta != 0) stepPalette.value(delta)
}
