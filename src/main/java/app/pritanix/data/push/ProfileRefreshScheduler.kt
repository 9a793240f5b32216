package app.pritanix.data.push

/**
 * Schedules a background refresh of a peer profile the push handler flagged as
 * changed.
 */
interface ProfileRefreshScheduler {
    /** Refreshes [userId]'s profile. */
    fun refresh(userId: String)

    /** Refreshes every linked partner. */
    fun refreshAll()
}
