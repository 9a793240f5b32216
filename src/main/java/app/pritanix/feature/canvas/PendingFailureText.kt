package app.pritanix.feature.canvas

import app.pritanix.core.R
import app.pritanix.domain.outbox.PendingFailure

/**
 * The text shown for a pending entry that failed, by why it failed.
 */
fun pendingFailureText(failure: PendingFailure?): Int =
    when (failure) {
        // No recorded failure and a conflict read the same as offline.
        null, PendingFailure.OFFLINE, PendingFailure.CONFLICT -> R.string.pending_not_sent
        PendingFailure.REJECTED -> R.string.pending_refused
        PendingFailure.DEVICE -> R.string.pending_unreadable
    }
