package app.pritanix.feature.conversations

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One pointer stream per card, resolving a note-card press into one of three things: the
 * [NoteCardState.selecting] long-press toggle, a history swipe, or a tap.
 *
 * The long-press timeout is armed as soon as the finger goes down, so a press held past it
 * without turning into a tap or a swipe is treated as a long-press.
 */
internal suspend fun AwaitPointerEventScope.handleNoteCardGesture(
    state: NoteCardState,
    onToggleSelected: () -> Unit,
    onOpen: () -> Unit,
    haptics: HapticFeedback,
    column: GridColumn,
    screenWidthPx: Float,
    scope: CoroutineScope,
    rubberBandPx: Float,
    hasHistory: Boolean,
    offset: Animatable<Float, AnimationVector1D>,
    flingPx: Float,
    revisions: List<String>,
    frames: List<String>,
    axisLockPx: Float,
    canSwipe: Boolean,
    passedThreshold: MutableState<Boolean>,
    leftInWindow: MutableState<Float>,
    widthPx: MutableState<Float>,
    travelPx: MutableState<Float>,
    onOpenHistory: (String?) -> Unit,
) {
    val down = awaitFirstDown()
    val pointer = down.id
    val velocity = VelocityTracker()
    // Seeding the tracker with the down position lets a fling be measured from first contact.
    velocity.addPosition(down.uptimeMillis, down.position)
    var total = Offset.Zero
    // A press that neither lifts nor swipes before the long-press timeout yields null.
    val outcome = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        cardPressOutcome(
            total = { total },
            setTotal = { total = it },
            velocity = velocity,
            axisLockPx = axisLockPx,
            canSwipe = canSwipe,
            pointer = pointer,
        )
    }
    when (outcome) {
        null -> {
            // Held still, not swiped and not lifted — that is the long-press. Selection is a
            // toggle in this path, never a start.
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            onToggleSelected()
            // The hold selected; it must not also open. Swallow the rest of the pointer stream so
            // the eventual lift is not read as a tap that opens the note underneath it.
            while (true) {
                val ev = awaitPointerEvent()
                // A pointer that vanishes without lifting ends the gesture with nothing more
                // consumed.
                val ch = ev.changes.firstOrNull { it.id == pointer } ?: return
                if (ch.changedToUp()) {
                    ch.consume()
                    return
                }
                ch.consume()
            }
        }
        CardPress.Tap -> {
            // While selecting, a tap toggles membership instead of opening the note.
            if (state.selecting) {
                onToggleSelected()
            } else {
                onOpen()
            }
            return
        }
        CardPress.Cancelled -> return
        CardPress.Swipe -> Unit
    }

    // Resolved per gesture — see [HistorySwipe.maxTravel].
    passedThreshold.value = false
    // Computed once before the drag starts, so the travel stays fixed for the whole gesture.
    travelPx.value = HistorySwipe.maxTravel(leftInWindow.value, column, screenWidthPx, widthPx.value)
    // The cumulative movement is owned out here and handed to the animation by reference, so the
    // pointer has exactly one place that writes it.
    val cumulative = Ref.FloatRef().apply { element = total.x }
    scope.launch { startSwipe(offset, cumulative, column, rubberBandPx, travelPx) }
    while (true) {
        val event = awaitPointerEvent()
        // If the pointer leaves the stream without an up event, the drag ends here and falls
        // through to the same settle-or-open decision as a lift.
        val ch = event.changes.firstOrNull { it.id == pointer } ?: break
        velocity.addPosition(ch.uptimeMillis, ch.position)
        if (ch.changedToUp()) {
            ch.consume()
            break
        }
        cumulative.element += ch.positionChange().x
        ch.consume()
        // The visible offset is the rubber-banded output of the cumulative drag.
        val offsetPx = HistorySwipe.offset(cumulative.element, column, rubberBandPx, travelPx.value)
        // Crossing the scrub threshold haptic-buzzes once while the drag is still live.
        val passed = HistorySwipe.progress(offsetPx, column, travelPx.value) >= 0.4f
        // Updating only on change gives one buzz per crossing; dragging back under 0.4 re-arms it
        // for the next crossing.
        if (passed != passedThreshold.value) {
            passedThreshold.value = passed
            if (passed && hasHistory) {
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
        scope.launch { snapOffset(offset, offsetPx) }
    }

    // Progress is read from the animated offset.value, not the last offsetPx, so it reflects what
    // was on screen at lift.
    val progress = HistorySwipe.progress(offset.value, column, travelPx.value)
    val velocityPxPerSecond = velocity.calculateVelocity().x
    // Without history every swipe settles back, however far or fast it went.
    if (
        !hasHistory ||
        !HistorySwipe.opens(
            progress = progress,
            velocityPxPerSecond = velocityPxPerSecond,
            column = column,
            flingPxPerSecond = flingPx,
        )
    ) {
        scope.launch { settleBack(offset) }
        return
    }
    // frames.size picks the index but revisions is what gets read; getOrNull turns an index past
    // the end of revisions into a null target rather than a crash.
    val target = revisions.getOrNull(
        HistorySwipe.scrubIndex(progress = progress, frameCount = frames.size),
    )
    scope.launch { finishSwipeOpen(offset, column, onOpenHistory, target, travelPx) }
}
