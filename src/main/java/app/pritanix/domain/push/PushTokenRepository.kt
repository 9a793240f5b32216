package app.pritanix.domain.push

import app.pritanix.domain.error.AppResult

/**
 * Push token uploads; both calls report their outcome through [AppResult].
 */
interface PushTokenRepository {
    /** Registers [token] with the backend. */
    suspend fun submitToken(token: String): AppResult<Unit>

    /** Uploads the current device token when an upload is due. */
    suspend fun syncToken(): AppResult<Unit>
}
