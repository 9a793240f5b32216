/*
 * Declares suspending media operations that each return an AppResult: cached and local copy
 * lookup, metadata and upload of a local file.
 */
package app.pritanix.domain.media

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError

interface MediaRepository {
    /**
     * Unlike localCopy, a successful result here may carry null.
     */
    suspend fun cachedCopy(mediaId: String): AppResult<String?>
    /**
     * Implementations that do not override this always fail with DomainError.Unknown.
     */
    suspend fun groupInvitationAvatar(token: String, mediaId: String): AppResult<String> =
        AppResult.Failure(DomainError.Unknown)
    suspend fun localCopy(mediaId: String): AppResult<String>
    suspend fun metadata(mediaId: String): AppResult<MediaObject>
    suspend fun upload(localPath: String, mimeType: String, width: Int, height: Int): AppResult<MediaObject>
}
