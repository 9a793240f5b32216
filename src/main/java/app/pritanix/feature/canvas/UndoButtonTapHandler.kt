/*
 * Turns presses on an undo button into two actions: a short tap undoes, and a long hold clears.
 * Each press launches a filler coroutine on the shared scope. After 250 ms and a tick, the filler
 * raises `progress` from 0 to 1 over three seconds, one step per frame, then gives confirm
 * haptics, calls onClear and resets `progress`. On release the filler is cancelled and the outcome
 * depends on how long the press lasted.
 */
package app.pritanix.feature.canvas

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A short tap undoes; holding fills [progress] over three seconds and
 * then clears.
 */
internal class UndoButtonTapHandler(
    private val scope: CoroutineScope,
    private val onUndo: () -> Unit,
    private val progress: Animatable<Float, AnimationVector1D>,
    private val view: View,
    private val onClear: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                val start = System.currentTimeMillis()
                val filler =
                    scope.launch {
                        progress.snapTo(0f)
                        // This wait matches the 250 ms tap cutoff below, so a quick tap never
                        // shows fill or feels the tick.
                        delay(250)
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        val fillStart = System.currentTimeMillis()

                        while (true) {
                            val elapsed = System.currentTimeMillis() - fillStart
                            // For example, 1500 ms after the tick the value is 0.5, and it is
                            // capped at 1.
                            val value = (elapsed / 3_000f).coerceAtMost(1f)
                            progress.snapTo(value)
                            if (value >= 1f) break
                            // This suspends until the next frame, so progress advances once per
                            // frame instead of spinning.
                            withFrameMillis { }
                        }

                        view.performHapticFeedback(
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // CONFIRM needs API 30 (R), so older devices get LONG_PRESS.
                                HapticFeedbackConstants.CONFIRM
                            } else {
                                HapticFeedbackConstants.LONG_PRESS
                            },
                        )
                        onClear()
                        progress.snapTo(0f)
                    }
                tryAwaitRelease()
                val completed = filler.isCompleted && !filler.isCancelled
                filler.cancel()
                if (!completed && System.currentTimeMillis() - start < 250) {
                    // A press released between 250 ms and the end of the fill neither undoes nor
                    // clears; the bar only animates back to 0 over 200 ms.
                    onUndo()
                }
                if (!completed) scope.launch { progress.animateTo(0f, tween(200)) }
            },
        )
    }
}
