package app.pritanix.feature.conversations

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Gallery tile gesture — tap opens it, a vertical drag follows the tile, and a hold opens the menu and lifts the tile once it moves. */
internal suspend fun AwaitPointerEventScope.galleryTileGesture(
    gesture: State<TileGesture>,
    haptics: HapticFeedback,
    menuOpen: MutableState<Boolean>,
) {
    // Watch the pointer across the whole press first; only a deliberate hold lifts the tile.
    val down = awaitFirstDown()
    val pointer = down.id
    val slop = viewConfiguration.touchSlop

    // Null means the timeout ran out with no tap, drag or cancel, which makes it a hold.
    val press = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        awaitPress(slop, pointer)
    }
    // Read once for tap and drag; the hold branch re-reads gesture.value, since it may change
    // while held.
    val now = gesture.value
    when (press) {
        Press.Cancelled -> Unit
        Press.Tap -> now.open()
        is Press.Drag -> {
            val start = press.startY
            now.follow(start)
            now.release(trackDrag(pointer, start, now.follow))
        }
        // A tap-and-hold opens the tile's menu; moving on from there lifts the tile itself.
        null -> {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            menuOpen.value = true
            // Ensures the menu closes and the tile lifts only once, on the first reported move.
            var lifted = false
            val dropOffset = trackHeld(pointer, slop) { offset ->
                if (!lifted) {
                    lifted = true
                    menuOpen.value = false
                    gesture.value.lift(down.position)
                }
                gesture.value.carry(offset)
            }
            // A hold released without moving never lifts, so nothing is dropped and the menu stays
            // open.
            if (lifted) gesture.value.drop(dropOffset)
        }
    }
}
