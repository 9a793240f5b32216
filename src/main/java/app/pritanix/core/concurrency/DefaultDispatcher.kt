package app.pritanix.core.concurrency

import javax.inject.Qualifier

/**
 * Qualifies the CPU-bound dispatcher. Inject with this annotation instead of
 * reaching for `Dispatchers.Default` directly.
 */
@Retention(AnnotationRetention.BINARY)
@Qualifier
annotation class DefaultDispatcher
