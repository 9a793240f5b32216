package app.pritanix.data.remote

import java.io.IOException

/**
 * Thrown in place of sending a request when there is nothing left to send it
 * as: no token can be obtained for the signed-in account, or no device is
 * enrolled for this session. Re-authentication is the recovery.
 */
class ReauthenticationRequiredException :
    IOException("Sign in again to continue")
