package app.pritanix.core.concurrency

import javax.inject.Qualifier

/**
 * Qualifies the I/O-bound dispatcher. Inject with this annotation instead of
 * reaching for `Dispatchers.IO` directly.
 */
@Retention(AnnotationRetention.BINARY)
@Qualifier
annotation class IoDispatcher
