/*
 * Exposes the two attention flags, a pending partner proposal and a pending friend request, by
 * passing reads and writes straight through to AppPreferences.
 */
package app.pritanix.data.repository

import app.pritanix.data.preferences.AppPreferences
import app.pritanix.domain.attention.AttentionRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class AttentionRepositoryImpl @Inject constructor(
    private val preferences: AppPreferences,
) : AttentionRepository {
    /**
     * Both flows are the preference flows themselves, so collectors see each later write through
     * the setters.
     */
    override val pendingPartnerProposal: Flow<Boolean> = preferences.pendingPartnerProposal
    override val pendingFriendRequest: Flow<Boolean> = preferences.pendingFriendRequest

    override suspend fun setPendingPartnerProposal(pending: Boolean) {
        preferences.setPendingPartnerProposal(pending)
    }

    override suspend fun setPendingFriendRequest(pending: Boolean) {
        preferences.setPendingFriendRequest(pending)
    }
}
