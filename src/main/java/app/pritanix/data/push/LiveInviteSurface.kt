package app.pritanix.data.push

import app.pritanix.domain.live.PendingLiveInvite

/**
 * The outward face of an invitation: the notification that leads to it.
 */
interface LiveInviteSurface {

    /** Shows an invitation's call-to-action. */
    fun show(invite: PendingLiveInvite, now: Long = System.currentTimeMillis())

    /** Dismisses an invitation's call-to-action. */
    fun remove(inviteId: String)
}
