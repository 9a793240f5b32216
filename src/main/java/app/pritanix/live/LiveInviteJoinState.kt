package app.pritanix.live

/** Where the app stands on taking up the invitation that opened it. */
sealed interface LiveInviteJoinState {
    /** Resolving and answering. */
    data object Joining : LiveInviteJoinState

    /** Joined; the note opens live straight away. */
    data class Ready(val conversationId: String, val noteId: String) : LiveInviteJoinState

    /** It cannot be answered; [message] says why. */
    data class Unavailable(val message: Int) : LiveInviteJoinState
}
