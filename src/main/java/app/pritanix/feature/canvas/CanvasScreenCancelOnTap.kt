/*
 * Wraps a dismiss callback as a pointer handler; the trailing lambda is detectTapGestures' onTap,
 * so it fires on release.
 */
package app.pritanix.feature.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Any tap invokes [onDismiss]. */
private fun cancelOnTap(onDismiss: () -> Unit): PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures { onDismiss() }
}
