package app.pritanix.data.identity

/**
 * The signed-in session as API calls see it: the enrolled device and a generation that changes
 * whenever the session does, so work begun under an older session can be told apart.
 */
interface AuthSession {
    /** Changes on every sign-in change, sign-out and clear. */
    val generation: Long

    /** The enrolled device, or null when there is none or it must sign in again. */
    suspend fun enrollment(): Enrollment?

    /** Flags the session as needing sign-in again, unless [generation] is no longer current. */
    suspend fun markNeedsReauthentication(generation: Long)
}
