package app.pritanix.domain.stylus

/** What the user chose to happen when the S Pen is removed. */
enum class SPenEjectAction {
    /** Nothing happens on removal. */
    NONE,
    /** Open the app; without permission to appear on top, [ejectOutcome] turns it into a notification. */
    OPEN,
    /** Post a tap-to-open notification. */
    NOTIFY,
}
