package app.pritanix.domain.identity

/** Clears the current account's local data from this device. */
interface LocalDataReset {
    /**
     * Wipes the locally stored data.
     */
    suspend fun wipe()
}
