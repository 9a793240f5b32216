package app.pritanix.data.identity

/** The sign-in account behind the app: creating it, signing in and out, and its verification. */
interface AccountProvider : AuthTokenProvider {
    /** Creates an account, names it and sends the verification email. */
    suspend fun signUp(email: String, password: String, displayName: String)

    /** Signs in; true when the email is already verified. */
    suspend fun signIn(email: String, password: String): Boolean

    /** Signs in with a Google ID token. */
    suspend fun signInWithGoogle(googleIdToken: String)

    /** Reloads the account; true when its email is now verified. */
    suspend fun reload(): Boolean

    /** Sends the verification email again. */
    suspend fun resendVerification()

    /** The signed-in account's uid, or null when signed out. */
    val uid: String?

    /** The account's display name, or null when it has none. */
    val displayName: String?

    /** The address still waiting for verification, or null. */
    val pendingEmail: String?

    /** Signs the account out. */
    fun signOut()
}
