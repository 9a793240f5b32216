@file:JvmName("SPenEjectKt")

package app.pritanix.domain.stylus

/**
 * The stored eject choice, or, when none is stored, [SPenEjectAction.OPEN] if the app may
 * appear on top and [SPenEjectAction.NOTIFY] otherwise.
 */
fun effectiveEjectAction(chosen: SPenEjectAction?, canAppearOnTop: Boolean): SPenEjectAction =
    chosen ?: if (canAppearOnTop) SPenEjectAction.OPEN else SPenEjectAction.NOTIFY

/**
 * The decision for an S Pen eject: nothing when [locked] or [inFront], otherwise what
 * [action] asks for, with Open falling back to a notification when [canAppearOnTop] is false.
 */
fun ejectOutcome(
    action: SPenEjectAction,
    inFront: Boolean,
    canAppearOnTop: Boolean,
    locked: Boolean = false,
): SPenEjectOutcome {
    // Both gates override the chosen action, so NONE, OPEN and NOTIFY all give NOTHING here.
    if (locked || inFront) return SPenEjectOutcome.NOTHING
    return when (action) {
        SPenEjectAction.NONE -> SPenEjectOutcome.NOTHING
        // OPEN falls back to NOTIFY without appear-on-top permission: not locked, not in front, no
        // permission gives NOTIFY.
        SPenEjectAction.OPEN ->
            if (canAppearOnTop) SPenEjectOutcome.LAUNCH else SPenEjectOutcome.NOTIFY
        SPenEjectAction.NOTIFY -> SPenEjectOutcome.NOTIFY
    }
}
