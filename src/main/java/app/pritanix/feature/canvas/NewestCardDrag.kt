package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.PointerInputScope

import app.pritanix.core.ui.nibi.OpeningPicture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Vertical drag on the newest card. Dragging accumulates into [pull] (never below zero).
 * Releasing at or past [editAt] while no launch is in progress records the card's bounds
 * as the launch origin, expands, hands the picture over and calls [onEdit]; otherwise the
 * pull springs back to zero.
 */
internal suspend fun PointerInputScope.detectNewestCardDrag(
    newest: Boolean,
    pull: Animatable<Float, AnimationVector1D>,
    editAt: Float,
    scope: CoroutineScope,
    launchedFrom: MutableState<Rect?>,
    newestCard: MutableState<Rect?>,
    expansion: Animatable<Float, AnimationVector1D>,
    noteId: String,
    newestPicture: ImageBitmap?,
    onEdit: () -> Unit,
) {
    // Only the newest card reacts to the gesture.
    if (!newest) return
    // The drag callbacks cannot suspend, so every animation call below is launched in scope.
    detectVerticalDragGestures(
        onVerticalDrag = { change, dragAmount ->
            change.consume()
            scope.launch { pull.snapTo((pull.value + dragAmount).coerceAtLeast(0f)) }
        },
        onDragEnd = {
            if (pull.value >= editAt && launchedFrom.value == null) {
                // This is set before the launch, so another release during the expansion fails the
                // null check and cannot start a second launch.
                launchedFrom.value = newestCard.value
                scope.launch {
                    // The picture is handed over and onEdit called only after the 320 ms expansion
                    // has finished.
                    expansion.animateTo(1f, tween(320, easing = FastOutSlowInEasing))
                    OpeningPicture.hand(noteId, newestPicture, null)
                    onEdit()
                }
            } else {
                scope.launch { pull.animateTo(0f, spring(dampingRatio = 0.8f)) }
            }
        },
        onDragCancel = { scope.launch { pull.animateTo(0f) } },
    )
}
