package app.pritanix.data.identity

/**
 * Credentials kept by earlier builds of the app.
 */
interface LegacyCredentials {

    /** The device id stored by earlier builds, or null when they stored none. */
    suspend fun legacyDeviceId(): String?

    /** Clears the stored legacy credentials. */
    suspend fun clear()
}
