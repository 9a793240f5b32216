package app.pritanix.feature.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.pritanix.core.R
import app.pritanix.core.designsystem.theme.NibiColors
import app.pritanix.core.ui.ColourMath
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** How far up the button has to be swiped before the swipe counts as a send. */
private val SWIPE_TO_SEND = 48.dp

/**
 * The radial menu's centre: it wears the front card's own mark, and tapping it opens or closes the
 * tool ring.
 *
 * Its border is [NibiColors.moss], and the glyph is tinted with the card's ink, lifted by
 * [readableOnDark] when it is too dark.
 *
 * @param icon the front card's mark.
 * @param inkArgb the front card's ink, or null for the app's own text colour.
 * @param open whether the ring is open, for the accessibility label.
 * @param onSwipeUp called when the button is swiped up past [SWIPE_TO_SEND]; null disables the swipe.
 */
@Composable
fun CenterToolButton(
    icon: ImageVector,
    inkArgb: Int?,
    label: String,
    open: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    onSwipeUp: (() -> Unit)? = null,
) {
    val tint = inkArgb?.let { Color(readableOnDark(it)) } ?: NibiColors.textPrimary
    val description =
        stringResource(if (open) R.string.canvas_tools_close else R.string.canvas_tools_open, label)
    // Negative is up.
    val lift = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val throwAtPx = with(LocalDensity.current) { SWIPE_TO_SEND.toPx() }

    // Without onSwipeUp the centre does not react to drags at all.
    val swipe =
        if (onSwipeUp == null) {
            Modifier
        } else {
            // Keyed on onSwipeUp so a new callback restarts the detector rather than calling a
            // stale one.
            Modifier.pointerInput(onSwipeUp) {
                var dragged = 0f
                detectVerticalDragGestures(
                    onDragStart = { dragged = 0f },
                    onDragCancel = {
                        scope.launch { lift.animateTo(0f) }
                    },
                    onDragEnd = {
                        val thrown = dragged <= -throwAtPx
                        scope.launch { lift.animateTo(0f) }
                        if (thrown) {
                            // The spring-back is already launched, so the button returns to rest
                            // whether or not the send happens.
                            onSwipeUp()
                        }
                    },
                ) { change, amount ->
                    change.consume()
                    // The amount is negative while the finger moves up.
                    dragged += amount
                    scope.launch {
                        // The button follows the finger upward only as far as the threshold and
                        // never below its rest point, while dragged stays unclamped for the test
                        // at drag end.
                        lift.snapTo(dragged.coerceIn(-throwAtPx, 0f))
                    }
                }
            }
        }

    Box(
        contentAlignment = Alignment.Center,
        modifier =
            modifier
                // Translation is drawn after layout and so moves nothing else.
                .graphicsLayer { translationY = lift.value }
                .then(swipe)
                .size(size)
                .clip(CircleShape)
                .background(NibiColors.background)
                .border(width = 3.dp, color = NibiColors.moss, shape = CircleShape)
                .clickable(role = Role.Button, onClick = onClick)
                .semantics { contentDescription = description },
    ) {
        // The Box carries the description, so the glyph stays silent to avoid it being read twice.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.42f),
            tint = tint,
        )
    }
}

/**
 * A colour lifted, if it is too dark, to the point where it is readable on the deck.
 */
fun readableOnDark(argb: Int): Int {
    // Lift until there is legible luminance. Never past white, and never darker than asked.
    val base = argb or 0xFF000000.toInt()
    var step = 0f

    // One channel of the opaque colour, moved `step` of the way towards 255.
    fun channel(shift: Int): Int {
        // Example: a channel of 32 at step 0.5 becomes 32 + 223 × 0.5 = 143.5, rounded to 144.
        val c = (base shr shift) and 0xFF
        return (c + (255 - c) * step).roundToInt().coerceIn(0, 255) shl shift
    }

    // A colour that is already light enough comes back unchanged, apart from being made opaque.
    var lifted = base
    // Each pass rebuilds the colour from base at a larger step, so lifts never compound, and the
    // step bound ends the loop even if the threshold is never met.
    while (ColourMath.luminance(lifted) < 0.12 && step < 1f) {
        step += 0.05f
        lifted = channel(16) or 0xFF000000.toInt() or channel(8) or channel(0)
    }
    return lifted
}
