package app.pritanix.domain.live

import kotlinx.coroutines.flow.Flow

/** A source of network-connectivity changes. */
interface NetworkChanges {
    /**
     * Each value states connectivity outright rather than as a delta.
     */
    val changes: Flow<NetworkChange>
}
