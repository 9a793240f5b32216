package app.pritanix.feature.canvas

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.roundToInt

/**
 * Colour-picker loupe: while the first pointer stays down, the pixel of the
 * snapshot under it is sampled into [loupe], consuming the pointer's changes.
 * On release the last sampled colour is passed to [onSample] and the loupe
 * is cleared.
 */
internal suspend fun AwaitPointerEventScope.loupeGesture(
    snapshot: MutableState<Bitmap?>,
    loupe: MutableState<Pair<Offset, Int>?>,
    onSample: (Int) -> Unit,
) {
    // The gesture starts even if another handler already consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    loupeLook(snapshot, loupe, down.position)
    down.consume()
    while (true) {
        val event = awaitPointerEvent()
        val track = event.changes.firstOrNull { it.id == down.id }
        // Lifting the tracked pointer, or its absence from an event, ends the gesture.
        if (track == null || !track.pressed) {
            // If nothing was ever sampled, onSample is not called.
            readLoupe(loupe)?.let { onSample(it.second) }
            writeLoupe(loupe, null)
            return
        }
        loupeLook(snapshot, loupe, track.position)
        track.consume()
    }
}

/** Samples the snapshot pixel at [position] as an opaque colour; out-of-bounds or fully transparent pixels leave the loupe unchanged. */
private fun loupeLook(snapshot: MutableState<Bitmap?>, loupe: MutableState<Pair<Offset, Int>?>, position: Offset) {
    val image = readSnapshot(snapshot) ?: return
    val x = position.x.roundToInt()
    val y = position.y.roundToInt()
    if (x !in 0 until image.width || y !in 0 until image.height) return
    val argb = image.getPixel(x, y)
    if (argb ushr 24 == 0) return // fully transparent: keep the previous sample
    // Alpha is forced opaque, so 0x80112233 becomes 0xFF112233.
    writeLoupe(loupe, position to (0xFF000000.toInt() or argb))
}
