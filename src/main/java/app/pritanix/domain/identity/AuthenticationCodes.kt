/*
 * String codes the backend sends with authentication failures, matched against DomainError.Service
 * codes.
 */
package app.pritanix.domain.identity

/** Error codes the backend returns for authentication failures. */
object AuthenticationCodes {
    const val INVALID_ID_TOKEN = "INVALID_ID_TOKEN"
    const val REAUTHENTICATION_REQUIRED = "REAUTHENTICATION_REQUIRED"
    /**
     * With a 403, this and DEVICE_NOT_REGISTERED make isAuthenticationFailure true.
     */
    const val ACCOUNT_NOT_REGISTERED = "ACCOUNT_NOT_REGISTERED"
    const val DEVICE_NOT_REGISTERED = "DEVICE_NOT_REGISTERED"
    const val AUTH_UNAVAILABLE = "AUTH_UNAVAILABLE"
    const val UNAUTHENTICATED = "UNAUTHENTICATED"
}
