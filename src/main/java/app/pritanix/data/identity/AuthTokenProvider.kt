package app.pritanix.data.identity

/** Hands out the signed-in account's ID token for API calls. */
interface AuthTokenProvider {
    /**
     * The current ID token, minted anew when [forceRefresh] is set.
     *
     * @throws AuthTokenException when no token can be had.
     */
    suspend fun idToken(forceRefresh: Boolean): String
}

/** Why [AuthTokenProvider.idToken] gave no token. */
sealed class AuthTokenException(cause: Throwable? = null) : Exception(cause) {
    /** No account is signed in. */
    class NotSignedIn : AuthTokenException()

    /** The account was disabled, deleted or its credentials were rejected. */
    class SessionInvalid(cause: Throwable) : AuthTokenException(cause)

    /** The identity provider can't answer right now; a later try may succeed. */
    class Unavailable(cause: Throwable) : AuthTokenException(cause)
}
