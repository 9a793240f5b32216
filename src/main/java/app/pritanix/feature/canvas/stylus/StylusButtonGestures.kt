/*
 * Turns stylus button press and release calls into click, double-click and hold gestures with a
 * small state machine. One timer job in the given scope serves both the hold delay and the
 * second-click wait, so arming one cancels the other.
 */
package app.pritanix.feature.canvas.stylus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class StylusButtonGestures(
    private val scope: CoroutineScope,
    private val doubleClickMillis: Long = DOUBLE_CLICK_MILLIS,
    private val holdMillis: Long = HOLD_MILLIS,
    private val onGesture: (StylusGesture) -> Unit,
) {
    private enum class State {
        IDLE,
        FIRST_DOWN,
        WAITING_SECOND_CLICK,
        SECOND_DOWN,
        HOLD_ACTIVE,
        CANCELLED,
    }

    private var state: State = State.IDLE
    /**
     * The one pending delay, either the hold timer or the single-click wait.
     */
    private var timer: Job? = null

    /**
     * A press while down, holding or cancelled is ignored; a press inside the double-click window
     * drops the pending single click.
     */
    fun press() {
        when (state) {
            State.IDLE -> {
                state = State.FIRST_DOWN
                armHold()
            }
            State.WAITING_SECOND_CLICK -> {
                state = State.SECOND_DOWN
                armHold()
            }
            State.FIRST_DOWN,
            State.SECOND_DOWN,
            State.HOLD_ACTIVE,
            State.CANCELLED,
            -> Unit
        }
    }

    fun release() {
        when (state) {
            // With the defaults, a release within 300 ms opens a 250 ms window, and if no second
            // press comes SINGLE_CLICK is reported.
            State.FIRST_DOWN -> {
                timer?.cancel()
                state = State.WAITING_SECOND_CLICK
                timer =
                    scope.launch {
                        delay(doubleClickMillis)
                        state = State.IDLE
                        onGesture(StylusGesture.SINGLE_CLICK)
                    }
            }
            State.SECOND_DOWN -> {
                timer?.cancel()
                state = State.IDLE
                onGesture(StylusGesture.DOUBLE_CLICK)
            }
            State.HOLD_ACTIVE -> {
                state = State.IDLE
                onGesture(StylusGesture.HOLD_END)
            }
            // The release after cancel returns to IDLE without reporting anything.
            State.CANCELLED -> state = State.IDLE
            State.IDLE,
            State.WAITING_SECOND_CLICK,
            -> Unit
        }
    }

    /**
     * An active hold is closed with HOLD_END before going idle.
     */
    fun reset() {
        timer?.cancel()
        val wasHolding = state == State.HOLD_ACTIVE
        state = State.IDLE
        if (wasHolding) {
            onGesture(StylusGesture.HOLD_END)
        }
    }

    fun cancel() {
        timer?.cancel()
        state = State.CANCELLED
    }

    private fun armHold() {
        timer?.cancel()
        timer =
            scope.launch {
                // Only armed from FIRST_DOWN or SECOND_DOWN, so holding after one click also
                // reaches HOLD_ACTIVE.
                delay(holdMillis)
                state = State.HOLD_ACTIVE
                onGesture(StylusGesture.HOLD_START)
            }
    }

    companion object {
        const val DOUBLE_CLICK_MILLIS = 250L
        const val HOLD_MILLIS = 300L
    }
}
