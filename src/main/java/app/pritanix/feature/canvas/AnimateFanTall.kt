package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animate the fan height to fit the given rows. */
private suspend fun animateFanTall(fanTall: Animatable<Float, AnimationVector1D>, rows: List<FanRow>) {
    // The height is computed once per call, so later row changes need another call.
    fanTall.animateTo(fanHeight(rows), tween(260))
}
