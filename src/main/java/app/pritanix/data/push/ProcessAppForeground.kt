package app.pritanix.data.push

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import app.pritanix.domain.push.AppForeground
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

/**
 * [AppForeground] backed by [ProcessLifecycleOwner], which tracks the process
 * (all of its activities) rather than one screen.
 *
 * The observer is registered on Main, and `isForeground` reads the lifecycle's
 * current state directly.
 */
@Singleton
class ProcessAppForeground @Inject constructor() : AppForeground {
    /**
     * This is a cold flow. Each collector registers its own observer, and that observer is removed
     * when the collector cancels.
     */
    override val changes: Flow<Boolean> = callbackFlow {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> trySend(true)
                Lifecycle.Event.ON_PAUSE -> trySend(false)
                else -> Unit
            }
        }
        // If the process is already resumed, addObserver replays events up to ON_RESUME. The seed
        // below then repeats that value, and distinctUntilChanged drops the duplicate.
        lifecycle.addObserver(observer)
        // Seed with where we are now so the first consumer sees the current state.
        trySend(isForeground)
        awaitClose { lifecycle.removeObserver(observer) }
    }
        .flowOn(Dispatchers.Main.immediate)
        .distinctUntilChanged()

    override val isForeground: Boolean
        get() = ProcessLifecycleOwner.get().lifecycle.currentState
            .isAtLeast(Lifecycle.State.RESUMED)
}
