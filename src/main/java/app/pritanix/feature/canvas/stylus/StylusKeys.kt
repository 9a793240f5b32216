/*
 * Takes key events for the stylus buttons and hands primary-button down and up to the listener
 * StylusInput installs.
 */
package app.pritanix.feature.canvas.stylus

import android.util.Log
import android.view.KeyEvent

object StylusKeys {
    @Volatile
    internal var listener: ((Boolean) -> Unit)? = null

    private const val KEYCODE_STYLUS_BUTTON_PRIMARY = KeyEvent.KEYCODE_STYLUS_BUTTON_PRIMARY
    private val BUTTON_KEYCODES = KEYCODE_STYLUS_BUTTON_PRIMARY..KeyEvent.KEYCODE_STYLUS_BUTTON_TAIL

    fun dispatch(event: KeyEvent): Boolean {
        if (event.keyCode !in BUTTON_KEYCODES) return false
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(
                TAG,
                "key=${KeyEvent.keyCodeToString(event.keyCode)}" +
                    " action=${event.action}" +
                    " repeat=${event.repeatCount}" +
                    " t=${event.eventTime}",
            )
        }
        // Other stylus button keys are only logged; true is returned just when a listener exists
        // for the primary key.
        if (event.keyCode != KEYCODE_STYLUS_BUTTON_PRIMARY) return false
        val listener = listener ?: return false
        when (event.action) {
            KeyEvent.ACTION_DOWN ->
                if (event.repeatCount == 0) listener(true)
            KeyEvent.ACTION_UP -> listener(false)
        }
        return true
    }
}

private const val TAG = "NibiStylus"
