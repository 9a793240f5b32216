package app.pritanix.core.environment

/** The backend deployments a build can talk to. */
enum class AppEnvironmentId { STAGING, PRODUCTION }

/**
 * The deployment this build talks to: its [id], the API root [apiBaseUrl] (ending in "/") and the
 * Google sign-in web client id, null when the build has none.
 */
data class AppEnvironment(
    val id: AppEnvironmentId,
    val apiBaseUrl: String,
    val googleWebClientId: String?,
)
