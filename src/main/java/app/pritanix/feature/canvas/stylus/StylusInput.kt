/*
 * Composable that, while enabled, forwards stylus primary-button state to a callback from two
 * sources: generic motion events on the current view and key events routed through StylusKeys.
 * Both paths call the latest onButton through rememberUpdatedState, so a new lambda does not
 * restart the effect. Disposing or disabling clears both hooks and reports a release.
 */
package app.pritanix.feature.canvas.stylus

import android.util.Log
import android.view.MotionEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView

@Composable
internal fun StylusInput(
    enabled: Boolean,
    onButton: (Boolean) -> Unit,
) {
    val view = LocalView.current
    val button by rememberUpdatedState(onButton)

    DisposableEffect(view, enabled) {
        if (!enabled) return@DisposableEffect onDispose {}
        view.setOnGenericMotionListener { _, event ->
            if (!isStylus(event)) return@setOnGenericMotionListener false
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, describe(event))
            }
            // Every stylus motion event reports the current button state, so the callback can get
            // the same value many times in a row.
            val pressed = event.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY != 0
            button(pressed)
            // The event is not consumed, so it keeps flowing to the rest of the view.
            false
        }
        StylusKeys.listener = { down -> button(down) }
        onDispose {
            view.setOnGenericMotionListener(null)
            StylusKeys.listener = null
            // Report the button as released if the effect goes away mid-press.
            button(false)
        }
    }
}

private fun isStylus(event: MotionEvent): Boolean {
    // Only the first pointer's tool type is checked, and eraser ends count as stylus.
    if (event.pointerCount <= 0) return false
    val tool = event.getToolType(0)
    return tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER
}

private fun describe(event: MotionEvent): String =
    "action=${MotionEvent.actionToString(event.actionMasked)}" +
        " tool=${event.getToolType(0)}" +
        " buttons=${event.buttonState}" +
        " actionButton=${event.actionButton}" +
        " t=${event.eventTime}"

private const val TAG = "NibiStylus"
