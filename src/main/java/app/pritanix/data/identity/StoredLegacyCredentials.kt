package app.pritanix.data.identity

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Reads and clears the legacy device credentials. The device id is the stored token's segment before
 * the first `.`. Clearing is best-effort: a failure in one store neither throws nor stops the other
 * from being cleared.
 */
@Singleton
class StoredLegacyCredentials @Inject constructor(
    private val credentials: CredentialStore,
    private val accountSessions: AccountSessionStore,
) : LegacyCredentials {

    /**
     * Example: "a1.b2" gives "a1". A token without `.` is returned whole, and one starting with
     * `.` gives null.
     */
    override suspend fun legacyDeviceId(): String? =
        credentials.current()?.substringBefore('.')?.takeIf { it.isNotEmpty() }

    override suspend fun clear() {
        runCatching { credentials.clear() }
        runCatching { accountSessions.clear() }
    }
}
