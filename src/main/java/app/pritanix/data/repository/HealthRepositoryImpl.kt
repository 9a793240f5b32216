/*
 * Runs one health request on the injected dispatcher, then combines the reply's status with the
 * current environment's id name and API base URL into a ServiceHealth success.
 */
package app.pritanix.data.repository

import app.pritanix.core.environment.AppEnvironment
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.health.HealthRepository
import app.pritanix.domain.health.ServiceHealth
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/** Pings the control plane health endpoint, folding failures into [AppResult.Failure]. */
@Singleton
class HealthRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val environment: AppEnvironment,
    private val io: CoroutineDispatcher,
) : HealthRepository {

    /**
     * The whole request and mapping run on io, whichever dispatcher the caller uses.
     */
    override suspend fun check(): AppResult<ServiceHealth> = withContext(io) {
        try {
            val response = api.health()
            AppResult.Success(
                ServiceHealth(
                    status = response.status,
                    environment = environment.id.name,
                    baseUrl = environment.apiBaseUrl,
                ),
            )
        } catch (cause: Throwable) {
            AppResult.Failure(cause.toDomainError())
        }
    }
}
