/*
 * Reads and writes the cached conversation list: observeAll streams it as a Flow, replaceAll swaps
 * the whole cache in one transaction, and the single-row calls look up, upsert, delete or flag one
 * conversation by conversationId.
 */
package app.pritanix.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import app.pritanix.data.local.entity.CachedConversationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationCacheDao {
    /**
     * Newest lastMessageAt comes first, and conversationId breaks ties so that equal timestamps
     * keep a stable order.
     */
    @Query("SELECT * FROM cached_conversations ORDER BY lastMessageAt DESC, conversationId DESC")
    fun observeAll(): Flow<List<CachedConversationEntity>>

    @Query("SELECT * FROM cached_conversations WHERE conversationId = :conversationId")
    suspend fun find(conversationId: String): CachedConversationEntity?

    @Query("SELECT * FROM cached_conversations ORDER BY lastMessageAt DESC, conversationId DESC")
    suspend fun all(): List<CachedConversationEntity>

    @Upsert
    suspend fun upsertAll(conversations: List<CachedConversationEntity>)

    @Query("DELETE FROM cached_conversations")
    suspend fun clear()

    /**
     * The clear runs before upsertAll in one transaction, so rows absent from the new list are
     * dropped, and a failed insert rolls the clear back.
     */
    @Transaction
    suspend fun replaceAll(conversations: List<CachedConversationEntity>) {
        clear()
        upsertAll(conversations)
    }

    @Upsert
    suspend fun upsert(conversation: CachedConversationEntity)

    @Query("SELECT EXISTS(SELECT 1 FROM cached_conversations WHERE conversationId = :conversationId)")
    suspend fun exists(conversationId: String): Boolean

    @Query("DELETE FROM cached_conversations WHERE conversationId = :conversationId")
    suspend fun delete(conversationId: String)

    @Query("UPDATE cached_conversations SET inaccessible = 1 WHERE conversationId = :conversationId")
    suspend fun markInaccessible(conversationId: String)
}
