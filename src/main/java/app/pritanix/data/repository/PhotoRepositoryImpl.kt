/*
 * Adapts the local photo store to the domain repository, turning any exception a store call throws
 * into a failure result rather than letting it reach the caller; the class keeps no state of its
 * own between calls.
 */
package app.pritanix.data.repository

import app.pritanix.data.photo.LocalPhotoStore
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.photo.CanvasPhoto
import app.pritanix.domain.photo.PhotoCrop
import app.pritanix.domain.photo.PhotoRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * [PhotoRepository] implementation over the local photo store. Every entry point
 * hops to the IO dispatcher, and any store failure surfaces as a
 * [DomainError.Storage] carried in the returned [AppResult].
 */
@Singleton
class PhotoRepositoryImpl @Inject constructor(
    private val store: LocalPhotoStore,
    private val io: CoroutineDispatcher,
) : PhotoRepository {

    override suspend fun import(sourceRef: String): AppResult<CanvasPhoto> =
        withContext(io) {
            // The exception itself is dropped, so callers cannot tell one store error from
            // another.
            runCatching { store.import(sourceRef) }
                .fold(onSuccess = { AppResult.Success(it) }, onFailure = { AppResult.Failure(DomainError.Storage) })
        }

    override suspend fun crop(photo: CanvasPhoto, crop: PhotoCrop): AppResult<CanvasPhoto> =
        withContext(io) {
            // Only the photo's id reaches the store; no other field of the given photo is read
            // here.
            runCatching { store.crop(photo.photoId, crop) }
                .fold(onSuccess = { AppResult.Success(it) }, onFailure = { AppResult.Failure(DomainError.Storage) })
        }

    override suspend fun path(photoId: String): AppResult<String> =
        withContext(io) {
            // A null path from the store makes checkNotNull throw, so a missing photo yields the
            // same Storage failure as a thrown store error.
            runCatching { checkNotNull(store.path(photoId)) }
                .fold(onSuccess = { AppResult.Success(it) }, onFailure = { AppResult.Failure(DomainError.Storage) })
        }

    override suspend fun delete(photoId: String): AppResult<Unit> =
        withContext(io) {
            // The store call's return value is discarded; success always carries Unit.
            runCatching { store.delete(photoId) }
                .fold(onSuccess = { AppResult.Success(Unit) }, onFailure = { AppResult.Failure(DomainError.Storage) })
        }
}
