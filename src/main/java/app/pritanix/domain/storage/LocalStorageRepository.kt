package app.pritanix.domain.storage

import app.pritanix.domain.error.AppResult

/** Local records of synced resources. */
interface LocalStorageRepository {
    /** Records [resourceKey]'s latest sync time. */
    suspend fun recordSync(resourceKey: String, atEpochMillis: Long): AppResult<Unit>

    /** How many resources are tracked. */
    suspend fun trackedResourceCount(): AppResult<Int>
}
