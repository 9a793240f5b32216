package app.pritanix.core.ui.nibi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors

/**
 * Grip that reports each vertical drag step through onDrag as a pixel delta, with onStart before
 * the first step.
 */
@Composable
private fun DragHandle(description: String, onStart: () -> Unit, onDrag: (Float) -> Unit, onEnd: () -> Unit) {
    val dotColour = NibiColors.textSecondary
    Canvas(
        modifier = Modifier
            .size(width = 28.dp, height = 40.dp)
            .semantics { contentDescription = description }
            .pointerInput(Unit) {
                // Ending and cancelling a drag both finish the move.
                detectVerticalDragGestures(
                    onDragStart = { onStart() },
                    onDragEnd = onEnd,
                    onDragCancel = onEnd,
                    onVerticalDrag = { change, amount ->
                        change.consume()
                        onDrag(amount)
                    },
                )
            },
    ) {
        // Dot radius 1.8dp; columns sit 3.5dp either side of centre (7dp apart) and rows 5dp
        // apart, so the grid spans about 10.6dp by 13.6dp.
        val dot = 1.8.dp.toPx()
        val dx = 3.5.dp.toPx()
        val dy = 5.dp.toPx()
        // Two columns of three dots around the centre.
        for (column in -1..1 step 2) {
            // Row runs -1, 0, 1, while the column loop skips 0.
            for (row in -1..1) {
                drawCircle(dotColour, dot, center + Offset(column * dx, row * dy))
            }
        }
    }
}

/** Placeholder for an empty palette slot; tapping it adds a colour there. */
@Composable
private fun EmptySlot(size: Int, onClick: () -> Unit) {
    // stringResource is composable, so the label is resolved here; the semantics block cannot call
    // it.
    val label = stringResource(R.string.colour_picker_empty_slot)
    Canvas(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .clickable(
                onClickLabel = stringResource(R.string.colour_picker_add_here),
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
    ) {
        drawDashedRing()
    }
}
