package app.pritanix.domain.health

import app.pritanix.domain.error.AppResult

/** Contract for backend reachability checks. */
interface HealthRepository {
    /**
     * Status is free text from the backend, not a fixed set.
     */
    suspend fun check(): AppResult<ServiceHealth>
}
