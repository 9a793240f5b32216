package app.pritanix.data.repository

/**
 * Rotates the push tokens during sign-out, capturing any failure in the
 * returned [Result].
 */
internal class SignOutRotatePushTokens(private val impl: IdentityRepositoryImpl) {
    /**
     * Any exception from rotate(), cancellation included, is returned as a failed Result instead
     * of being thrown.
     */
    suspend fun run(): Result<Unit> = runCatching { impl.pushTokens.rotate() }
}
