package app.pritanix.domain.attention

import kotlinx.coroutines.flow.Flow

/**
 * Which social surfaces hold unacknowledged attention.
 */
interface AttentionRepository {
    /** True when an inbound partner proposal is awaiting the user's response. */
    val pendingPartnerProposal: Flow<Boolean>

    /** True when an inbound friend request awaits a response. */
    val pendingFriendRequest: Flow<Boolean>

    /**
     * Each setter writes the flag exposed by its matching flow; false clears it.
     */
    suspend fun setPendingPartnerProposal(pending: Boolean)

    suspend fun setPendingFriendRequest(pending: Boolean)
}
