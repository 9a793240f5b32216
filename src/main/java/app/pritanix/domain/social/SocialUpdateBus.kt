package app.pritanix.domain.social

import kotlinx.coroutines.flow.Flow

/** A payload-free signal that social data changed, so listeners can refresh. */
interface SocialUpdateBus {
    val updates: Flow<Unit>
    /**
     * Carries no data, so listeners must reload whatever they show.
     */
    fun publish()
}
