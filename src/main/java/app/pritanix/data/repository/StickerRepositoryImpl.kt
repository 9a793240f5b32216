/*
 * Passes each sticker operation to the local store on the injected dispatcher. Results are wrapped
 * in AppResult, and any thrown error becomes a storage failure. Missing entries can come back as
 * successful null paths or bytes.
 */
package app.pritanix.data.repository

import app.pritanix.data.drawing.LocalStickerStore
import app.pritanix.domain.drawing.StickerImage
import app.pritanix.domain.drawing.StickerRepository
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Routes the drawing feature's sticker asset operations through the device-local [LocalStickerStore]. */
@Singleton
class StickerRepositoryImpl @Inject constructor(
    private val store: LocalStickerStore,
    private val io: CoroutineDispatcher,
) : StickerRepository {

    override suspend fun import(sourceRef: String): AppResult<StickerImage> = attempt { store.import(sourceRef) }

    override suspend fun store(imageId: String, bytes: ByteArray): AppResult<StickerImage> = attempt { store.store(imageId, bytes) }

    /**
     * A null path from the store is returned as Success(null), not as a failure.
     */
    override suspend fun path(imageId: String): AppResult<String?> = attempt { store.path(imageId) }

    override suspend fun bytes(imageId: String): AppResult<ByteArray?> = attempt { store.bytes(imageId) }

    override suspend fun delete(imageId: String): AppResult<Unit> = attempt { store.delete(imageId) }

    /**
     * runCatching catches every Throwable from the block and maps it to DomainError.Storage, so
     * the original exception is not kept in the result.
     */
    private suspend fun <T> attempt(block: () -> T): AppResult<T> = withContext(io) {
        runCatching { block() }
            .fold(onSuccess = { AppResult.Success(it) }, onFailure = { AppResult.Failure(DomainError.Storage) })
    }
}
