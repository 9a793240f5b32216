/*
 * Holds one prebuilt pointer handler that runs tap detection but reacts to nothing.
 */
package app.pritanix.feature.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private val EmptyTapHandler: PointerInputEventHandler = PointerInputEventHandler { detectTapGestures {} }
