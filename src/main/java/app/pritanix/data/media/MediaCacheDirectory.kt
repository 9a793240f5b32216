package app.pritanix.data.media

import javax.inject.Qualifier

/**
 * Qualifier for the media cache root directory.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class MediaCacheDirectory
