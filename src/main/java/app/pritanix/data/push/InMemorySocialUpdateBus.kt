/*
 * Broadcasts a data-free change signal to current collectors of updates; collectors that start
 * later get no replay.
 */
package app.pritanix.data.push

import app.pritanix.domain.social.SocialUpdateBus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class InMemorySocialUpdateBus @Inject constructor() : SocialUpdateBus {

    private val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    override val updates: Flow<Unit> = events.asSharedFlow()

    override fun publish() {
        // Never suspends; if the single buffer slot is already full, the signal is dropped.
        events.tryEmit(Unit)
    }
}
