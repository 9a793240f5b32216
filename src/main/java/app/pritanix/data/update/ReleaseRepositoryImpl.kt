package app.pritanix.data.update

import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.repository.toDomainError
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.update.PublishedRelease
import app.pritanix.domain.update.ReleaseRepository
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Routine-update check. Read-only against the control-plane's latest release.
 * A 404 means no release is known and yields a successful null; any other
 * failure is returned as a mapped [DomainError].
 */
@Singleton
class ReleaseRepositoryImpl
    @Inject
    constructor(
        private val api: ControlPlaneApi,
        private val io: CoroutineDispatcher,
    ) : ReleaseRepository {
        // Runs on the injected io dispatcher; on success the response's version code, name and
        // environment map one-to-one into PublishedRelease.
        override suspend fun latest(): AppResult<PublishedRelease?> =
            withContext(io) {
                // runCatching also catches coroutine cancellation, so onFailure rethrows
                // CancellationException to let cancellation propagate instead of turning it into a
                // Failure.
                runCatching { api.latestRelease() }.fold(
                    onSuccess = {
                        AppResult.Success(
                            PublishedRelease(it.versionCode, it.versionName, it.environment),
                        )
                    },
                    onFailure = { t ->
                        if (t is CancellationException) throw t
                        val mapped = t.toDomainError()
                        if (mapped is DomainError.Service && mapped.status == NOT_FOUND) {
                            // No release recorded for this environment yet → "no update".
                            AppResult.Success(null)
                        } else {
                            // Every other mapped error, including Service errors with statuses
                            // other than 404, is returned as a Failure.
                            AppResult.Failure(mapped)
                        }
                    },
                )
            }

        private companion object {
            /**
             * Only a DomainError.Service carrying this status means "no update".
             */
            const val NOT_FOUND = 404
        }
    }
