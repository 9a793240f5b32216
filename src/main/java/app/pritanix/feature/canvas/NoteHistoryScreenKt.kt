/*
 * Holds small helpers for the note history screen that read and write its Compose state. Rect
 * values for the screen bounds, the newest card and the launch origin sit in MutableState holders,
 * and layout callbacks update them. A Boolean state tracks whether removal is being confirmed, and
 * the note count comes from the current UI state. Other helpers turn a pull animation's value and
 * a Rect's corner into plain numbers, and canvasPaper fits the paper between the insets.
 */
package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.CanvasGeometry
import kotlin.math.roundToInt

private fun noteHistoryUiStateOf(state: State<NoteHistoryUiState>): NoteHistoryUiState =
    state.value

private fun readScreenRect(screen: MutableState<Rect>): Rect = screen.value

private fun writeScreenRect(
    screen: MutableState<Rect>,
    rect: Rect,
) {
    screen.value = rect
}

internal fun readNewestCardRect(newestCard: MutableState<Rect>): Rect = newestCard.value

private fun writeNewestCardRect(
    newestCard: MutableState<Rect>,
    rect: Rect,
) {
    newestCard.value = rect
}

internal fun readLaunchedFromRect(launchedFrom: MutableState<Rect>): Rect = launchedFrom.value

internal fun writeLaunchedFromRect(
    launchedFrom: MutableState<Rect>,
    rect: Rect,
) {
    launchedFrom.value = rect
}

internal fun unitActionSecond() {
    // Intentionally empty.
}

internal fun updateScreenRectFromCoordinates(
    screen: MutableState<Rect>,
    it: LayoutCoordinates,
) {
    // boundsInRoot gives the bounds relative to the root layout, so the stored screen rect is in
    // root coordinates.
    writeScreenRect(screen, it.boundsInRoot())
}

internal fun noteCountOf(state: State<NoteHistoryUiState>): Int =
    noteHistoryUiStateOf(state).entries.size

private fun readConfirmingRemove(confirmingRemove: MutableState<Boolean>): Boolean = confirmingRemove.value

private fun setConfirmingRemove(
    confirmingRemove: MutableState<Boolean>,
    confirming: Boolean,
) {
    confirmingRemove.value = confirming
}

internal fun confirmRemoveAction(confirmingRemove: MutableState<Boolean>) {
    setConfirmingRemove(confirmingRemove, true)
}

internal fun dismissRemoveAction(
    viewModel: NoteHistoryViewModel,
    confirmingRemove: MutableState<Boolean>,
) {
    // Dismissing clears the confirmation flag first, then tells the view model to dismiss its
    // error.
    setConfirmingRemove(confirmingRemove, false)
    viewModel.dismissError()
}

internal fun unitActionFirst() {
    // Intentionally empty.
}

/**
 * The star-projected Animatable hides its value type, so the value is cast to Number; a
 * non-numeric value throws ClassCastException.
 */
internal fun pullOffsetFloat(pull: Animatable<*, *>): Float = (pull.value as Number).toFloat()

internal fun updateNewestCardRect(
    newestCard: MutableState<Rect>,
    it: Rect,
) {
    writeNewestCardRect(newestCard, it)
}

/**
 * Rounds to the nearest pixel, e.g. left 10.6 and top 3.4 give IntOffset(11, 3).
 */
internal fun Density.rectToIntOffset(now: Rect): IntOffset = IntOffset(now.left.roundToInt(), now.top.roundToInt())

// Fits the paper box into the screen area left between the top and bottom insets,
// then shifts it down by the top inset.
@Suppress("LongParameterList")
fun canvasPaper(
    screen: Size,
    top: Float,
    bottom: Float,
    aspect: CanvasAspectRatio,
): Rect {
    // If the insets exceed the height, the available height is clamped to 0: height 800, top 50
    // and bottom 30 leave 720, while top 500 and bottom 400 leave 0.
    val area = CanvasGeometry.box(screen.width, (screen.height - top - bottom).coerceAtLeast(0f), aspect)
    return Rect(left = area.left, top = area.top + top, right = area.left + area.width, bottom = area.top + top + area.height)
}
