package app.pritanix.domain.live

/** Notified when an answer for the given invite is available. */
interface LiveInviteAnswerListener {
    /**
     * Receives only the invite id, not the LiveInviteAnswer itself.
     */
    fun onAnswerAvailable(inviteId: String)
}
