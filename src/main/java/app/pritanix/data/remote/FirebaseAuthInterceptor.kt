package app.pritanix.data.remote

import app.pritanix.core.environment.AppEnvironment
import app.pritanix.data.identity.AuthSession
import app.pritanix.data.identity.AuthTokenException
import app.pritanix.data.identity.AuthTokenProvider
import app.pritanix.data.identity.SessionStore
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Attaches account authentication to API calls.
 *
 * A request to the configured API origin carries a Firebase bearer token
 * together with the remembered `X-Device-Id`. Tokens are read from the shared
 * AuthTokenProvider.
 *
 * - Enrollment (`POST …/devices`) is sent with the ordinary token and no
 *   device id, since there is none yet.
 *
 * - A 403 whose body names `DEVICE_NOT_REGISTERED` or `ACCOUNT_NOT_REGISTERED`
 *   marks the session as needing re-authentication.
 *
 * - On 401 (token rejected) the request is retried once with a force-refreshed
 *   token and the same device id; a one-shot body is not retried.
 *
 * Safety properties:
 *
 * - Only the configured API origin receives the credentials. Requests to any
 *   other host/scheme/port pass through unmodified.
 *
 * - Every blocking auth call is bounded by `tokenWaitMillis` (by default
 *   [TOKEN_WAIT_MILLIS]) and surfaces an [AuthUnavailableException] when it
 *   runs out.
 *
 * - Without an enrolled device id, the interceptor fails locally with
 *   [ReauthenticationRequiredException] instead of sending the request.
 */
@Singleton
class FirebaseAuthInterceptor(
    private val tokens: AuthTokenProvider,
    private val session: AuthSession,
    baseUrl: String,
    // Upper bound for each blocking auth call.
    private val tokenWaitMillis: Long = TOKEN_WAIT_MILLIS,
) : Interceptor {

    @Suppress("unused") // injected
    @Inject
    constructor(tokens: AuthTokenProvider, session: SessionStore, environment: AppEnvironment) :
        this(tokens, session, environment.apiBaseUrl)

    /**
     * A malformed base URL throws here, at construction.
     */
    private val origin: HttpUrl = baseUrl.toHttpUrl()

    /**
     * Memo of the most recent force-refresh: the instant it completed (not
     * started) and its token.
     */
    @Volatile private var refreshed: Pair<Long, String>? = null

    /**
     * Serializes refreshes: concurrent refreshes would race [refreshed] and
     * each pay a full identity-provider round trip.
     */
    private val refreshLock = Any()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!sameOrigin(request.url, origin)) return chain.proceed(request)
        val path = request.url.encodedPath
        // Public endpoints — non-API paths, health and every /app/* document —
        // are sent without credentials.
        if (isPublic(path)) return chain.proceed(request)

        // Captured before the token is minted: the response is fenced against
        // the session that was current when the request began.
        val generation = session.generation
        if (request.method == "POST" && path == ENROLLMENT_PATH) {
            // Enrollment carries no device id (there is none yet). A request
            // that already carries a token is passed through unchanged.
            if (request.header(AUTHORIZATION) != null) return chain.proceed(request)
            val token = token(forceRefresh = false, generation = generation)
            return fenced(chain.proceed(request.withToken(token, null)), generation)
        }

        // A missing enrollment fails here, before any token is fetched or anything is sent.
        val enrollment = blocking { session.enrollment() }
        val deviceId =
            enrollment?.deviceId ?: throw ReauthenticationRequiredException()

        // This is taken before the token fetch. A refresh that completes during the fetch then
        // counts as fresher, unless the fetch returned that very token.
        val issuedAt = System.nanoTime()
        val token = token(forceRefresh = false, generation = generation)
        val response = fenced(chain.proceed(request.withToken(token, deviceId)), generation)

        // Only a 401 is retried. A 403 is inspected but returned as is.
        if (response.code != 401) return reportUnregistered(response, generation)
        // A one-shot body cannot be sent a second time.
        if (request.body?.isOneShot() == true) return response
        // The rejected response is closed before the chain proceeds again, releasing its body and
        // connection.
        response.close()
        val refreshedToken = refreshedToken(staleToken = token, issuedAt = issuedAt, generation)
        return reportUnregistered(
            fenced(chain.proceed(request.withToken(refreshedToken, deviceId)), generation),
            generation,
        )
    }

    private fun Request.withToken(token: String, deviceId: String?): Request =
        newBuilder().apply {
            // header() replaces an existing value, so the retry overwrites the first token.
            header(AUTHORIZATION, "Bearer $token")
            // Any caller-supplied device id is dropped, so enrollment never carries one.
            if (deviceId != null) header(DEVICE_ID, deviceId) else removeHeader(DEVICE_ID)
        }.build()

    /**
     * Ties the response to the session that was current when the request was
     * built, not when it returns: if the session generation changed in the
     * meantime, the response is closed and [SessionChangedException] thrown.
     */
    private fun fenced(response: Response, generation: Long): Response {
        // Each proceed is fenced separately, so a retry is also dropped if the session changed
        // during it.
        if (session.generation == generation) return response
        response.close()
        throw SessionChangedException()
    }

    private fun reportUnregistered(response: Response, generation: Long): Response {
        if (response.code != 403) return response
        // Peeked with a hard cap: the body is only evidence and is never
        // buffered whole. Any failure reading it leaves the session alone.
        val body = runCatching { response.peekBody(MAX_PEEK_BYTES).string() }.getOrNull()
        if (
            body != null &&
            (body.contains("DEVICE_NOT_REGISTERED") || body.contains("ACCOUNT_NOT_REGISTERED"))
        ) {
            // Blocking here is acceptable: this only runs on a 403 that already
            // cost a round trip.
            blocking { session.markNeedsReauthentication(generation) }
        }
        return response
    }

    /**
     * A token minted to replace a rejected one. It is cached in [refreshed]
     * (guarded by [refreshLock]) and reused: a burst of simultaneous 401s must
     * not turn into one identity round trip per request.
     */
    private fun refreshedToken(staleToken: String, issuedAt: Long, generation: Long): String =
        synchronized(refreshLock) {
            // A memo is reused only if its refresh completed after this request began and it
            // differs from the token just rejected. Example: request A starts at t=100 and a
            // refresh completes at t=150. Request B, started at t=120, gets a 401 and reuses the
            // t=150 token, while request C, started at t=200, pays for a new refresh.
            refreshed
                ?.takeIf { (minted, token) ->
                    // Fresher than both this request and the token it carried.
                    minted > issuedAt && token != staleToken
                }
                ?.let { (_, token) -> return token }
            token(forceRefresh = true, generation = generation).also {
                // The stamp is taken after the refresh returns, so requests that began while it
                // ran can reuse it.
                refreshed = System.nanoTime() to it
            }
        }

    /**
     * A missing credential ([AuthTokenException.SessionInvalid] or
     * [AuthTokenException.NotSignedIn]) marks the session as needing
     * re-authentication and surfaces as [ReauthenticationRequiredException].
     * A provider that cannot answer right now ([AuthTokenException.Unavailable])
     * surfaces as [AuthUnavailableException].
     */
    private fun token(forceRefresh: Boolean, generation: Long): String =
        try {
            blocking { tokens.idToken(forceRefresh) }
        } catch (_: AuthTokenException.SessionInvalid) {
            blocking { session.markNeedsReauthentication(generation) }
            throw ReauthenticationRequiredException()
        } catch (_: AuthTokenException.NotSignedIn) {
            blocking { session.markNeedsReauthentication(generation) }
            throw ReauthenticationRequiredException()
        } catch (temporary: AuthTokenException.Unavailable) {
            throw AuthUnavailableException(temporary)
        }

    private fun <T> blocking(block: suspend () -> T): T =
        try {
            runBlocking { withTimeout(tokenWaitMillis) { block() } }
        } catch (timeout: TimeoutCancellationException) {
            throw AuthUnavailableException(timeout)
        } catch (cause: CancellationException) {
            // A cancelled auth call is reported as a cancelled request, not an
            // auth failure.
            throw IOException("Canceled", cause)
        }

    /** Strips credentials from requests to any origin other than the API's. */
    class ForeignOriginGuard(baseUrl: String) : Interceptor {
        private val origin: HttpUrl = baseUrl.toHttpUrl()

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // Same-origin requests keep their headers. Every other origin loses both credential
            // headers.
            if (sameOrigin(request.url, origin)) return chain.proceed(request)
            return chain.proceed(
                request
                    .newBuilder()
                    .removeHeader(AUTHORIZATION)
                    .removeHeader(DEVICE_ID)
                    .build()
            )
        }
    }

    companion object {
        /**
         * The trailing slash makes a bare "/api/v1" path public.
         */
        private const val API_PREFIX = "/api/v1/"
        private const val HEALTH = "/api/v1/health"
        const val ENROLLMENT_PATH = "/api/v1/accounts/firebase/devices"

        /**
         * Each blocking call gets its own 20 s. A path with an enrollment read, token, refresh and
         * 403 mark can wait up to 80 s in total.
         */
        const val TOKEN_WAIT_MILLIS = 20_000L

        // Generous for an error code list; nowhere near unbounded.
        const val MAX_PEEK_BYTES = 4_096L

        const val AUTHORIZATION = "Authorization"
        const val DEVICE_ID = "X-Device-Id"

        /** Same scheme, host and port. */
        fun sameOrigin(url: HttpUrl, origin: HttpUrl): Boolean =
            url.scheme == origin.scheme && url.host == origin.host && url.port == origin.port

        /** Paths outside the API, the health check and every `/api/v1/app/` document. */
        fun isPublic(path: String): Boolean =
            !path.startsWith(API_PREFIX) || path == HEALTH || path.startsWith("/api/v1/app/")
    }
}
