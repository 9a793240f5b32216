package app.pritanix.data.identity

/**
 * Credentials kept by earlier builds of the app.
 */
interface LegacyCredentials {

    /** The device id stored by earlier builds. */
    suspend fun legacyDeviceId(): String

    /** Clears the stored legacy credentials. */
    suspend fun clear()
}
