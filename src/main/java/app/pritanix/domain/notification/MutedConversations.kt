package app.pritanix.domain.notification

import kotlinx.coroutines.flow.Flow

/**
 * The per-conversation mute set, keyed by conversation id.
 *
 * Lets a caller check a single conversation ([isMuted]), observe the whole set ([muted]) and
 * change it ([setMuted]).
 */
interface MutedConversations {

    /**
     * Each emission is the full set of muted conversation ids.
     */
    val muted: Flow<Set<String>>

    suspend fun isMuted(conversationId: String): Boolean

    suspend fun setMuted(conversationId: String, muted: Boolean)
}
