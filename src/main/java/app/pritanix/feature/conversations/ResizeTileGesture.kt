package app.pritanix.feature.conversations

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import app.pritanix.domain.home.TilePlacement
import app.pritanix.domain.home.TileSize
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Drives one resize-grip gesture ([right]/[bottom] pick the grabbed corner): the opposite
 * corner stays fixed while the grabbed one follows the pointer, snapping to whole cells.
 * Each new span is previewed as it changes, and on release it is saved only if it differs
 * from the span the tile started with.
 */
internal suspend fun AwaitPointerEventScope.resizeTileGesture(
    right: Int,
    bottom: Int,
    onResizePreview: (String, GridSpan) -> Unit,
    onEditing: (String?) -> Unit,
    actions: TileActions,
    page: Int,
    onResizeEnd: (Boolean) -> Unit,
    latest: State<TilePlacement>,
    grabbed: MutableState<TilePlacement?>,
    resizing: MutableState<String?>,
    cellW: Float,
    gap: Float,
    cellH: Float,
) {
    // Starts even if a parent already consumed the down, then consumes it so the parent doesn't
    // also act on it.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    val start = latest.value
    grabbed.value = start
    resizing.value = start.id

    // The grid line of the edge opposite the grip: a right grip keeps the left line fixed, a left
    // grip keeps the right one.
    val fixedColumn = if (right == 1) start.column else start.column + start.size.columns
    val fixedRow = if (bottom == 1) start.row else start.row + start.size.rows
    val corner0 = tileRect(
        cellW, gap, cellH, start.column, start.row,
        start.size.columns, start.size.rows,
    )
    // Starts at the grabbed corner's pixel position, so the summed drag maps straight onto grid
    // lines.
    val startX = if (right == 1) corner0.right else corner0.left
    val startY = if (bottom == 1) corner0.bottom else corner0.top
    // 2D, not one axis at a time: a diagonal drag should be able to land any supported size.
    var accumulated = Offset(startX, startY)
    val original = GridSpan(start.column, start.row, start.size)
    var span = original
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // A vanished pointer counts as a release, so the current span is still applied.
        if (change == null || change.changedToUp()) {
            change?.consume()
            break
        }
        accumulated += change.positionChange()
        change.consume()
        val next = resizeSpan(
            accumulated, gap, cellW, cellH, fixedColumn, fixedRow, right, bottom,
        )
        // Previews only on a change of cell, not on every pixel moved.
        if (next != span) {
            span = next
            onResizePreview(start.id, span)
        }
    }
    // Clears the drag state before saving, so the saved layout is shown without the grabbed
    // overlay.
    grabbed.value = null
    resizing.value = null
    onEditing(null)
    val resized = span != original
    if (resized) {
        actions.resizeFrom(
            start.id, span.size, span.column, span.row, page,
        )
    }
    onResizeEnd(resized)
}

/** Maps the drag's current grip position to a clamped [GridSpan], anchored on the fixed corner. */
private fun resizeSpan(
    accumulated: Offset,
    gap: Float,
    cellW: Float,
    cellH: Float,
    fixedColumn: Int,
    fixedRow: Int,
    right: Int,
    bottom: Int,
): GridSpan {
    // Rounds to the nearest grid line. With cellW 100 and gap 10, x = 215 gives (215 + 5) / 110 =
    // 2.
    val dragColumn = ((accumulated.x + gap / 2f) / (cellW + gap)).roundToInt()
    val dragRow = ((accumulated.y + gap / 2f) / (cellH + gap)).roundToInt()
    // Dragging onto or past the fixed line still keeps one cell; spans stay within 1–2 columns and
    // 1–4 rows.
    val columns = abs(dragColumn - fixedColumn).coerceIn(1, 2)
    val rows = abs(dragRow - fixedRow).coerceIn(1, 4)
    // Keeps the tile inside the 2-column, 4-row grid.
    val column = (if (right == 1) fixedColumn else fixedColumn - columns)
        .coerceIn(0, 2 - columns)
    val row = (if (bottom == 1) fixedRow else fixedRow - rows).coerceIn(0, 4 - rows)
    return GridSpan(column, row, TileSize.of(columns, rows))
}

/** The pixel rectangle of a span of [columns] x [rows] cells from ([column], [row]), with [gap] between cells. */
private fun tileRect(cellW: Float, gap: Float, cellH: Float, column: Int, row: Int, columns: Int, rows: Int): Rect {
    val left = column * (cellW + gap)
    val top = row * (cellH + gap)
    return Rect(left, top, left + columns * cellW + (columns - 1) * gap, top + rows * cellH + (rows - 1) * gap)
}
