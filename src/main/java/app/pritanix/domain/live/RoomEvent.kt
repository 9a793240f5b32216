package app.pritanix.domain.live

/**
 * One thing that happened in a room, as seen from the editor that joined it.
 *
 * `Closed` is not always terminal: only [Closed.final] codes mean there is nothing left to
 * reconnect to.
 */
sealed interface RoomEvent {

    /** Who is in the room, as the relay reports it. */
    data class Present(val deviceIds: List<String>) : RoomEvent

    /** Someone arrived. */
    data class Arrived(val member: LiveMember) : RoomEvent

    /** Someone left; [clean] tells whether they left cleanly. */
    data class Left(val deviceId: String, val clean: Boolean) : RoomEvent

    /** A signal was received. */
    data class Received(val signal: Signal) : RoomEvent

    data class Refused(val code: String, val toDeviceId: String?) : RoomEvent

    /**
     * The connection ended. [code] is the close code the relay chose — see
     * [CLOSE_EXPIRED] and [CLOSE_REPLACED], the two that mean it is truly gone.
     */
    data class Closed(val code: Int) : RoomEvent {
        /** True only for the close codes after which there is nothing more to reconnect to. */
        val final: Boolean get() = code == CLOSE_EXPIRED || code == CLOSE_REPLACED
    }

    companion object {
        /**
         * Together with CLOSE_EXPIRED, this is one of the two codes for which Closed.final is
         * true.
         */
        const val CLOSE_REPLACED = 4409

        const val CLOSE_EXPIRED = 4410

        /**
         * Not one of the final codes: Closed.final is false for it, so a close with this code does
         * not count as the room being gone.
         */
        const val CLOSE_AUTH_EXPIRED = 4401
    }
}
