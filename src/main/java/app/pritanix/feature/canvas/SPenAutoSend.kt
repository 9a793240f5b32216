package app.pritanix.feature.canvas

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

private const val TAG = "NibiSPen"

/**
 * Sends the canvas out when the S Pen is slotted back in. Collection is bound to RESUMED,
 * so insert events are only acted on while the app is in the foreground.
 */
@Composable
fun SPenAutoSend(canvas: CanvasViewModel) {
    val sPen = hiltViewModel<SPenAutoSendViewModel>()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect restarts whenever the view model or lifecycle instance changes.
    LaunchedEffect(sPen, canvas, lifecycle) {
        // Re-arms on each resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Runs before collection starts on every resume, so the canvas hears of each return to
            // the foreground.
            canvas.canvasResumed()
            sPen.inserted.collect {
                val inFront = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                val skipped = canvas.autoSend(inFront)
                // A null result means the send went out; otherwise it holds the skip reason.
                if (skipped == null) Log.i(TAG, "Auto-send triggered")
                else Log.i(TAG, "Auto-send skipped: $skipped")
            }
        }
    }
}
