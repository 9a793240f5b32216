package app.pritanix.domain.identity

import app.pritanix.domain.error.DomainError

/**
 * True for a 401, or for a 403 caused by an unverified email or an unregistered account or device.
 */
val DomainError.isAuthenticationFailure: Boolean
    get() =
        this is DomainError.Service &&
            (
                status == 401 ||
                    status == 403 &&
                    code in
                    setOf(
                        EMAIL_NOT_VERIFIED,
                        AuthenticationCodes.ACCOUNT_NOT_REGISTERED,
                        AuthenticationCodes.DEVICE_NOT_REGISTERED,
                    )
            )
