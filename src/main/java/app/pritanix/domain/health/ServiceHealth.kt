package app.pritanix.domain.health

/** The backend's reported health status. */
data class ServiceHealth(
    val status: String,
    val environment: String,
    val baseUrl: String,
)
