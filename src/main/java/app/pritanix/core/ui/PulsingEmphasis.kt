/*
 * Provides a looping alpha pulse for emphasis: rememberPulseAlpha runs an infinite transition that
 * tweens between two alphas and back, and pulsingEmphasis applies that value through
 * Modifier.alpha, so the caller recomposes as it changes.
 */
package app.pritanix.core.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

/**
 * Drives a gentle looping alpha pulse that breathes between [initialValue] and [targetValue],
 * reversing direction every [durationMillis].
 */
@Composable
fun rememberPulseAlpha(
    initialValue: Float = PULSE_MIN_ALPHA,
    targetValue: Float = PULSE_MAX_ALPHA,
    durationMillis: Int = DURATION_MILLIS,
): Float {
    // Remembered across recompositions, so the pulse keeps its phase instead of restarting.
    val transition = rememberInfiniteTransition(label = "pulse")
    // Reverse mode makes one full cycle two durations long: with the defaults, 0.3 up to 0.75 over
    // 900 ms, then back down over 900 ms.
    return transition.animateFloat(
        initialValue = initialValue,
        targetValue = targetValue,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulseAlpha",
    ).value
}

/** Applies [rememberPulseAlpha] as the modifier's alpha. */
@Composable
fun Modifier.pulsingEmphasis(
    initialValue: Float = PULSE_MIN_ALPHA,
    targetValue: Float = PULSE_MAX_ALPHA,
    durationMillis: Int = DURATION_MILLIS,
): Modifier = this.alpha(rememberPulseAlpha(initialValue, targetValue, durationMillis))

private const val PULSE_MIN_ALPHA = 0.3f
private const val PULSE_MAX_ALPHA = 0.75f
private const val DURATION_MILLIS = 900
