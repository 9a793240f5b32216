package app.pritanix.feature.canvas

import android.view.MotionEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import app.pritanix.domain.drawing.CanvasAspectRatio
import app.pritanix.domain.drawing.CanvasGeometry
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

/**
 * Stylus side-button gestures while the pen hovers over the screen. Once the
 * primary stylus button has been held for 300 ms, the hover point becomes an
 * anchor: after the drag passes the touch slop, a mostly **vertical** drag
 * zooms about the anchor and a mostly **horizontal** drag steps the palette
 * colour, one step per [perColour] pixels.
 *
 * Also keeps [hoverAt] on the pen's hover position (cleared on contact or
 * exit) and reports the button state through [stylusHover] on every stylus
 * event.
 *
 * Samples the `Initial` pass and never consumes anything.
 */
internal suspend fun AwaitPointerEventScope.stylusHoverGesture(
    buttonSince: Ref.ObjectRef<Long?>,
    zoomAnchor: Ref.ObjectRef<Offset?>,
    zooming: Ref.BooleanRef,
    colouring: Ref.BooleanRef,
    perColour: Float,
    stepped: Ref.IntRef,
    zoomStart: Ref.ObjectRef<Pair<Float, Offset>?>,
    perE: Float,
    hoverAt: MutableState<Offset?>,
    scale: CanvasZoom,
    pan: CanvasZoom,
    stylusZoom: State<() -> Unit>,
    stylusColourStep: State<(Int) -> Unit>,
    zoomAspect: State<CanvasAspectRatio>,
    stylusHover: State<(Boolean) -> Unit>,
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only the first change is read, so a second pointer in the same event is ignored.
        val change = event.changes.firstOrNull() ?: continue
        if (change.type != PointerType.Stylus && change.type != PointerType.Eraser) continue

        // Without a platform MotionEvent the button counts as released.
        val button = event.motionEvent?.let { it.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY != 0 } ?: false
        // Enter counts as a hover sample too.
        val hovering = !change.pressed && (event.type == PointerEventType.Move || event.type == PointerEventType.Enter)
        // The hold clock starts at the first event with the button down and resets on every
        // release.
        if (!button) buttonSince.element = null
        else if (buttonSince.element == null) buttonSince.element = change.uptimeMillis
        val held = button && buttonSince.element?.let { change.uptimeMillis - it >= 300L } == true

        if (button && hovering && held) {
            // The anchor is fixed once per hold, and scale and pan are captured so zoom is
            // computed from the start values instead of compounding per event.
            val anchor = zoomAnchor.element ?: change.position.also {
                zoomAnchor.element = it
                zoomStart.element = readScale(scale) to readPan(pan)
                zooming.element = false
                colouring.element = false
                stepped.element = 0
            }
            val dy = change.position.y - anchor.y
            val dx = change.position.x - anchor.x
            // Past the touch slop, the dominant axis picks colour stepping or zooming.
            if (!zooming.element && !colouring.element && max(abs(dx), abs(dy)) > viewConfiguration.touchSlop) {
                (if (abs(dx) > abs(dy)) colouring else zooming).element = true
                // This fires once per anchor, whichever axis wins.
                readStylusZoom(stylusZoom)?.invoke()
            }
            if (colouring.element) {
                // toInt truncates toward zero: with perColour 40, dx 95 gives step 2 and dx -95
                // gives -2.
                val step = (dx / perColour).toInt()
                if (step != stepped.element) {
                    // Only the difference is sent, so going from step 2 to 3 sends +1 and no step
                    // is applied twice.
                    readStylusColourStep(stylusColourStep)?.invoke(step - stepped.element)
                    stepped.element = step
                }
            }
            if (zooming.element) {
                val (s, p) = zoomAbout(
                    CanvasGeometry.box(size.width.toFloat(), size.height.toFloat(), readZoomAspect(zoomAspect)),
                    anchor,
                    zoomStart.element!!.first,
                    zoomStart.element!!.second,
                    zoomStart.element!!.first * exp(-dy / perE),
                )
                writeScale(scale, s)
                writePan(pan, p)
            }
        } else if (!button || change.pressed || !held) {
            // A button held past 300 ms on an event that is not Move or Enter, such as Exit, skips
            // this and keeps the anchor and mode.
            zoomAnchor.element = null; zooming.element = false; colouring.element = false
        }

        if (change.pressed || event.type == PointerEventType.Exit) hoverAt.value = null
        else if (event.type == PointerEventType.Enter || event.type == PointerEventType.Move) {
            hoverAt.value = change.position
        }
        // This reports the raw button state, without the 300 ms hold.
        readStylusHover(stylusHover)?.invoke(event.motionEvent?.let { it.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY != 0 } ?: false)
    }
}
