package app.pritanix.domain.conversation

import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Only conversations() must be implemented. Without overrides, the hide, forget and delete calls
 * report success and do nothing, and ensureDirect fails with Unknown.
 */
interface ConversationRepository {
    suspend fun conversations(): AppResult<List<Conversation>>

    /**
     * The cached conversation snapshot read from local storage. Implementations
     * without a cache fail with [DomainError.Offline].
     */
    suspend fun cachedConversations(): AppResult<List<Conversation>> = AppResult.Failure(DomainError.Offline)

    /**
     * Observable local conversation snapshot. Implementations without a cache emit nothing.
     */
    fun observeCachedConversations(): Flow<List<Conversation>> = emptyFlow()

    /**
     * The default false matches the cache-less defaults above, which hold nothing locally.
     */
    suspend fun hasCached(conversationId: String): Boolean = false

    /** Marks the conversation as inaccessible on this device. */
    suspend fun markInaccessible(conversationId: String) {}

    /** Hides the conversation for this user only. */
    suspend fun hideForMe(conversationId: String): AppResult<Unit> = AppResult.Success(Unit)

    /** Removes this device's local data for the conversation. */
    suspend fun forgetLocally(conversationId: String): AppResult<Unit> = AppResult.Success(Unit)

    /** Ensures the direct conversation with [peerUserId] exists. */
    suspend fun ensureDirect(peerUserId: String): AppResult<EnsuredDirect> = AppResult.Failure(DomainError.Unknown)

    /** Deletes the direct conversation with [peerUserId] when it is empty. */
    suspend fun deleteEmptyDirect(peerUserId: String): AppResult<Unit> = AppResult.Success(Unit)
}
