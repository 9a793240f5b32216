package app.pritanix.data.identity

/** The enrolled session that API calls are made in. */
interface AuthSession {
    /** Rises each time the session changes (sign-in, sign-out, re-enrolment). */
    val generation: Long

    /** This install's enrollment, or null when it has none. */
    suspend fun enrollment(): Enrollment?

    /** Marks the session as needing sign-in again, unless it has moved past [generation]. */
    suspend fun markNeedsReauthentication(generation: Long)
}
