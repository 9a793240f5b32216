/*
 * Holds the standard kotlinx IO and Default coroutine dispatchers in one shared object for
 * callers.
 */
package app.pritanix.core.concurrency

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Shared coroutine dispatchers. */
object AppDispatchers {
    val io: CoroutineDispatcher = Dispatchers.IO
    val default: CoroutineDispatcher = Dispatchers.Default
}
