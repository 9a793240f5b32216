package app.pritanix.data.push

/** Schedules the access-revoked cleanup for a conversation. */
interface GroupAccessRevokedScheduler {
    /**
     * The worker treats a blank id as nothing to do and still succeeds.
     */
    fun schedule(conversationId: String)
}
