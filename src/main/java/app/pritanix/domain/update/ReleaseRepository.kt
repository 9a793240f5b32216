package app.pritanix.domain.update

import app.pritanix.domain.error.AppResult

/**
 * A null release passed to [updateOffered] never offers an update.
 */
interface ReleaseRepository {
    /** The latest published release. */
    suspend fun latest(): AppResult<PublishedRelease?>
}
