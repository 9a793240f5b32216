package app.pritanix.data.remote

import java.io.IOException

/**
 * Authentication could not be obtained right now. Reported as an I/O failure
 * so callers handle it like any other network error.
 */
class AuthUnavailableException(cause: Throwable) :
    IOException("Authentication is unavailable right now", cause)
