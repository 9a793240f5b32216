package app.pritanix.data.media

import javax.inject.Qualifier

/**
 * Qualifier for an OkHttpClient without authentication.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class UnauthenticatedClient
