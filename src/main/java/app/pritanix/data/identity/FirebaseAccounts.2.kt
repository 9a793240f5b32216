package app.pritanix.data.identity

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the Play Services [Task] completes, resuming with its result or failure, and
 * cancelling the caller when the task is cancelled.
 */
internal suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { continuation.resume(it) }
    addOnFailureListener { continuation.resumeWithException(it) }
    // Cancelling the continuation makes the awaiting call throw CancellationException instead of
    // returning a value.
    addOnCanceledListener { continuation.cancel() }
}
