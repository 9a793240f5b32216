package app.pritanix.data.remote

import java.io.IOException

/**
 * Thrown when the session a request was built for is no longer the session
 * receiving its response. This is not an auth failure; the request is stale.
 */
class SessionChangedException : IOException("The session changed during this request")
