package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.pritanix.core.ui.asString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt

private val PaletteSwipe = 24.dp

/** Follows one drag, turning the palette once it passes the touch slop, and settles to a whole palette. */
internal suspend fun AwaitPointerEventScope.turnPalette(
    down: PointerInputChange,
    turn: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    rowWidth: Float,
    onSettled: (Int) -> Unit,
) {
    var dragged = 0f
    var engaged = false
    while (true) {
        // The initial pass lets this drag consume changes before the swatches underneath see them.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.changedToUp()) {
            // The lift is consumed only after a real drag, so a tap still reaches the swatch under
            // it.
            if (engaged) change.consume()
            break
        }
        val delta = change.positionChange().x
        dragged += delta
        if (!engaged && abs(dragged) > viewConfiguration.touchSlop) engaged = true
        if (engaged) {
            change.consume()
            // Moving the finger one row width turns exactly one palette, so the swatches track the
            // finger; a leftward drag raises the turn.
            scope.launch { turn.snapTo(turn.value - delta / rowWidth) }
        }
    }
    if (!engaged) return
    // With a threshold of 63 px from a turn of 2.3, a 100 px leftward drag lands on 3, a 100 px
    // rightward drag lands on 2, and a 10 px drag rounds to 2.
    val target = settledPalette(turn.value, dragged, PaletteSwipe.toPx())
    onSettled(target)
    scope.launch {
        turn.animateTo(target.toFloat(), spring(dampingRatio = 0.85f, stiffness = 400f))
    }
}

/**
 * The palette a drag lands on, given where the turn was and how far the hand moved.
 *
 * A drag past the threshold picks the next whole palette in its direction; a shorter one
 * settles on the nearest.
 */
internal fun settledPalette(position: Float, dragged: Float, threshold: Float): Int =
    if (dragged < -threshold) ceil(position).toInt()
    else if (dragged > threshold) floor(position).toInt()
    else position.roundToInt()

/**
 * Where the twelve slots sit along the palette row, spread between insets at either end.
 */
internal fun paletteSlotsX(width: kotlin.Float, density: kotlin.Float): List<Float> {
    val margin = 28f * density
    return ArcGeometry(width).spread(12, margin, width - margin)
}

/**
 * The width a swipe travels one whole palette along: eleven slot steps.
 */
internal fun paletteRowWidth(width: Int, density: kotlin.Float): kotlin.Float {
    val slots = paletteSlotsX(width.toFloat(), density)
    // PaletteArc moves each palette eleven steps per whole turn, so this width keeps a drag and
    // the swatches in step.
    return (slots[1] - slots[0]) * 11f
}

/**
 * The swatches of the palette under the turn and its two neighbours, laid along the arc and
 * moved by [turn] fractional palettes; swatches past the row's ends fade out.
 */
@Composable
fun PaletteArc(
    palette: ShownPalette,
    turn: () -> Float,
    xs: List<Float>,
    apex: Float,
    geometry: ArcGeometry,
    chosen: Int?,
    onColour: (Int) -> Unit,
    onEmpty: () -> Unit,
) {
    val density = LocalDensity.current
    val slots = 11
    val step = xs[1] - xs[0]
    val first = xs[0]
    val last = xs[slots - 1]
    val at = turn()
    // With the turn at 2.3, palettes 1, 2 and 3 are drawn, so a neighbour is present on whichever
    // side swatches slide in from.
    val base = floor(at).toInt()
    for (p in base - 1..base + 1) {
        val shown = palette.at(p)
        shown.slots.forEachIndexed { i, thread ->
            // Turning carries every palette along the row together.
            val x = first + (slots * (p - at) + i) * step
            // Swatches beyond the row's ends fade out over most of a step.
            val beyond = max(first - x, max(x - last, 0f))
            // A swatch half of 0.9 steps past the end shows at alpha 0.5.
            val alpha = (1f - beyond / (0.9f * step)).coerceIn(0f, 1f)
            if (alpha <= 0f) return@forEachIndexed
            // Only the palette the turn rounds to enlarges the chosen thread, so its copy in a
            // neighbour stays small.
            val size = if (thread != null && chosen == thread && p == at.roundToInt()) 36.dp else 30.dp
            val dp = with(density) { size.toPx() } / 2f
            val offset: Density.() -> IntOffset = remember(x, dp, geometry, apex) {
                { IntOffset((x - dp).roundToInt(), (geometry.y(apex, x) - dp).roundToInt()) }
            }
            val place = Modifier
                .offset(offset)
                .graphicsLayer { this.alpha = alpha }
            // Keying by palette and slot keeps each swatch's state when the base palette changes.
            key(p, i) {
                if (thread == null) {
                    EmptySwatch(size, onEmpty, place)
                } else {
                    val colour = Color(thread)
                    val name = colourName(thread).asString()
                    val select = remember(onColour, thread) { { onColour(thread) } }
                    Swatch(colour, chosen == thread && p == at.roundToInt(), size, name, select, place)
                }
            }
        }
    }
}
