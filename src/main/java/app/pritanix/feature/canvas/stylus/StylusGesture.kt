/*
 * Gestures the stylus button state machine reports to its callback.
 */
package app.pritanix.feature.canvas.stylus

internal enum class StylusGesture {
    SINGLE_CLICK,
    DOUBLE_CLICK,
    HOLD_START,
    HOLD_END,
}
