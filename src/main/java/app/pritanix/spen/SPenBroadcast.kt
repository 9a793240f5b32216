package app.pritanix.spen

import android.content.Intent
import app.pritanix.domain.stylus.SPenEvent

/** Decodes the raw Samsung S Pen broadcast intent into a domain [SPenEvent]. */
object SPenBroadcast {
    /** Broadcast action for S Pen insert and removal. */
    const val ACTION = "com.samsung.pen.INSERT"

    /** Extra telling whether the pen was inserted back into its holster. */
    const val EXTRA_INSERTED = "penInsert"

    /**
     * Maps a received intent to an [SPenEvent], or null when it is not a recognised pen-insert
     * broadcast or carries no insert extra.
     */
    fun parse(intent: Intent?): SPenEvent? {
        // Null is returned for a missing intent or any other action, so only the pen-insert
        // broadcast reaches the extra.
        if (intent == null || intent.action != ACTION) return null
        // A missing extra yields null, so the default passed to getBooleanExtra never decides the
        // event.
        if (!intent.hasExtra(EXTRA_INSERTED)) return null
        return if (intent.getBooleanExtra(EXTRA_INSERTED, true)) SPenEvent.INSERTED else SPenEvent.REMOVED
    }
}
