package app.pritanix.data.repository

/**
 * Clears this device's FCM token on the control plane during sign-out,
 * capturing any failure in the returned [Result].
 */
internal class SignOutClearFcmToken(private val impl: IdentityRepositoryImpl) {
    /**
     * runCatching also catches CancellationException, so a cancelled call ends up in the Result.
     */
    suspend fun run(): Result<Unit> = runCatching { impl.api.clearFcmToken() }
}
