/*
 * Moves media between the device and the control-plane API and keeps a local file cache in step
 * with it. An upload hashes and sizes the local file and asks the API for an authorization. It
 * then sends the bytes, registers the token and copies the file into the cache under the returned
 * media id. A download checks the cache first. On a miss it takes a per-id mutex, checks again and
 * only then fetches, so one coroutine downloads a given id. All five public calls switch to the
 * injected dispatcher and turn any thrown error into AppResult.Failure.
 */
package app.pritanix.data.repository

import app.pritanix.data.media.MediaCache
import app.pritanix.data.media.MediaTransfer
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.CreateUploadRequestDto
import app.pritanix.data.remote.dto.GroupInvitationTokenRequestDto
import app.pritanix.data.remote.dto.MediaObjectDto
import app.pritanix.data.remote.dto.RegisterMediaRequestDto
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.media.MediaObject
import app.pritanix.domain.media.MediaRepository
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.io.copyTo
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class MediaRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val transfer: MediaTransfer,
    private val cache: MediaCache,
    private val io: CoroutineDispatcher,
) : MediaRepository {

    /**
     * One mutex per media id, created on first demand by localCopy or groupInvitationAvatar;
     * nothing in this class removes entries.
     */
    private val downloads = ConcurrentHashMap<String, Mutex>()

    override suspend fun upload(
        localPath: String,
        mimeType: String,
        width: Int,
        height: Int,
    ): AppResult<MediaObject> = withContext(io) {
        runCatching {
            val file = File(localPath)
            // A missing path or a directory fails before any network call, so the caller gets a
            // Failure without an authorization being requested.
            if (!file.isFile) throw IOException("No such local file.")
            val authorization = api.authorizeUpload(
                CreateUploadRequestDto(
                    mimeType = mimeType,
                    size = file.length(),
                    width = width,
                    height = height,
                    sha256 = MediaTransfer.sha256Of(file),
                ),
            )
            // The bytes must be sent before registerMedia, which is given only the token from the
            // authorization step.
            transfer.upload(authorization.uploadUrl, authorization.uploadHeaders, file, mimeType)
            val registered = api.registerMedia(RegisterMediaRequestDto(authorization.uploadToken))
            // This inner runCatching discards cache-copy errors, so an upload that the server
            // already registered still returns Success, only without a cached copy.
            runCatching {
                file.copyTo(cache.fileFor(registered.mediaId), overwrite = true)
                cache.record(registered.mediaId, registered.sha256)
            }
            registered.toDomain()
        }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { AppResult.Failure(it.toDomainError()) },
        )
    }

    /**
     * Returns the path of a cache entry that passes verifiedOffline, downloading it on a miss; a
     * failed fetch or write becomes a Failure.
     */
    override suspend fun localCopy(mediaId: String): AppResult<String> = withContext(io) {
        runCatching {
            // Checked again under a per-media lock so concurrent callers download only once.
            cache.verifiedOffline(mediaId)?.path ?: downloads.getOrPut(mediaId) { Mutex() }.withLock {
                cache.verifiedOffline(mediaId)?.path
                    ?: run {
                        val download = api.mediaDownload(mediaId)
                        transfer.download(download.url, cache.fileFor(mediaId), download.sha256)
                        // The hash is recorded only after transfer.download returns, so a download
                        // that throws leaves no record for this id.
                        cache.record(mediaId, download.sha256)
                        cache.fileFor(mediaId).path
                    }
            }
        }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { AppResult.Failure(it.toDomainError()) },
        )
    }

    /**
     * Checks only that a file exists, not verifiedOffline, and never downloads; yields
     * Success(null) when nothing is cached.
     */
    override suspend fun cachedCopy(mediaId: String): AppResult<String?> = withContext(io) {
        runCatching { cache.fileFor(mediaId).takeIf(File::isFile)?.path }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { AppResult.Failure(it.toDomainError()) },
        )
    }

    /**
     * The API call is authorized by the invitation token; the mediaId argument only selects the
     * lock and the cache lookup.
     */
    override suspend fun groupInvitationAvatar(
        token: String,
        mediaId: String,
    ): AppResult<String> = withContext(io) {
        runCatching {
            // The file is stored under the media id returned for the token.
            cache.verifiedOffline(mediaId)?.path
                ?: downloads.getOrPut(mediaId) { Mutex() }.withLock {
                    cache.verifiedOffline(mediaId)?.path
                        ?: run {
                            val download =
                                api.groupInvitationAvatar(GroupInvitationTokenRequestDto(token))
                            transfer.download(download.url, cache.fileFor(download.mediaId), download.sha256)
                            cache.record(download.mediaId, download.sha256)
                            cache.fileFor(download.mediaId).path
                        }
                }
        }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { AppResult.Failure(it.toDomainError()) },
        )
    }

    /**
     * Always asks the API; it reads nothing from the cache.
     */
    override suspend fun metadata(mediaId: String): AppResult<MediaObject> = withContext(io) {
        runCatching { api.media(mediaId).toDomain() }.fold(
            onSuccess = { AppResult.Success(it) },
            onFailure = { AppResult.Failure(it.toDomainError()) },
        )
    }
}

/**
 * Every field keeps its name; the DTO's mediaType is dropped.
 */
private fun MediaObjectDto.toDomain(): MediaObject = MediaObject(
    mediaId = mediaId,
    ownerUserId = ownerUserId,
    mimeType = mimeType,
    size = size,
    width = width,
    height = height,
    sha256 = sha256,
    createdAt = createdAt,
)
