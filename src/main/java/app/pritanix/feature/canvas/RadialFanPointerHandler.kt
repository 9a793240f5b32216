/*
 * Turns a press near a visible slider arc into a jump of that slider's value, then tracks the
 * finger until lift. For each gesture it picks the nearest slider row that is more than half faded
 * in, and rejects the touch if it is too far away or the row is disabled. Otherwise it sets the
 * value from the touch x and keeps updating it from x on every move. The enabled check and the
 * setter are read from State at event time, so they always reflect the latest versions.
 */
package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * The fan's pointer input for the slider rows: pressing on a slider arc jumps that slider to the
 * touch, and the value then follows the finger along the arc until lift.
 */
internal class RadialFanPointerHandler(
    private val rowAlpha: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    private val geometry: ArcGeometry,
    private val rowApex: Map<FanRow, Animatable<Float, AnimationVector1D>>,
    private val density: Density,
    private val enabledNow: State<(FanRow) -> Boolean>,
    private val sliderStart: Float,
    private val sliderEnd: Float,
    private val setSliderNow: State<(FanRow, Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // With requireUnconsumed false, a down that another handler already consumed still
            // starts a grab.
            val down = awaitFirstDown(requireUnconsumed = false)
            val down_x = down.position.x
            val h = size.height.toFloat()
            // Grab the nearest slider arc that is more than half faded in.
            val nearest = FanRow.entries.filter { it.isSlider && rowAlpha.getValue(it).value > 0.5f }
                .map { row ->
                    val arcY = geometry.y(h - rowApex.getValue(row).value.dp.toPx(), down_x)
                    // The arc is measured at the touch x, with its apex lifted from the bottom
                    // edge by the row's animated dp offset.
                    row to abs(down.position.y - arcY)
                }.minByOrNull { (_, d) -> d } ?: return@awaitEachGesture
            val (row, d) = nearest
            // The tolerance is the row's half minus 3 dp, so a half of 20 accepts touches within
            // 17 dp.
            if (d > with(density) { (row.half - 3f).dp.toPx() } ||
                !(enabledNow.value(row))
            ) {
                return@awaitEachGesture
            }
            val min = radialFanSliderMin(row)
            // After the grab only x sets the value, so vertical drift off the arc is ignored.
            fun applyAt(x: Float) = setSliderNow.value(
                row, geometry.valueFor(x, min, 1f, sliderStart, sliderEnd),
            )
            applyAt(down_x)
            down.consume()
            while (true) {
                // If the tracked pointer is missing from an event, the gesture ends without a
                // final update.
                val pointer = awaitPointerEvent().changes.firstOrNull { change -> change.id == down.id }
                    ?: break
                val done = pointer.changedToUp()
                pointer.consume()
                // The lift is consumed but not applied, so the last move decides the value.
                if (done) break
                applyAt(pointer.position.x)
            }
        }
    }
}
