/*
 * Reports how many resources have a stored sync state and records when a resource was last synced,
 * running each DAO call on the injected dispatcher. Any exception from the DAO is caught and
 * turned into a Storage failure, so callers get an AppResult rather than a thrown error.
 */
package app.pritanix.data.repository

import app.pritanix.data.local.dao.SyncStateDao
import app.pritanix.data.local.entity.SyncStateEntity
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.storage.LocalStorageRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * [LocalStorageRepository] that tracks synced resources through [SyncStateDao] (count + record).
 */
@Singleton
class LocalStorageRepositoryImpl @Inject constructor(
    private val syncStateDao: SyncStateDao,
    private val io: CoroutineDispatcher,
) : LocalStorageRepository {

    /**
     * The DAO count becomes the success value, so three stored states give Success(3).
     */
    override suspend fun trackedResourceCount(): AppResult<Int> = withContext(io) {
        runCatching { syncStateDao.count() }
            .fold({ AppResult.Success(it) }, { AppResult.Failure(DomainError.Storage) })
    }

    override suspend fun recordSync(resourceKey: String, atEpochMillis: Long): AppResult<Unit> =
        withContext(io) {
            // Whatever upsert returns is replaced by Unit on success, and any exception becomes
            // DomainError.Storage without its details.
            runCatching {
                syncStateDao.upsert(
                    SyncStateEntity(resourceKey = resourceKey, lastSyncedAt = atEpochMillis),
                )
            }.fold({ AppResult.Success(Unit) }, { AppResult.Failure(DomainError.Storage) })
        }
}
