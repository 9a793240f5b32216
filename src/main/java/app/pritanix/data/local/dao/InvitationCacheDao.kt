package app.pritanix.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import app.pritanix.data.local.entity.CachedInvitationEntity

/** Room DAO for [CachedInvitationEntity]. */
@Dao
interface InvitationCacheDao {

    @Upsert
    suspend fun upsert(invitations: List<CachedInvitationEntity>)

    @Query("SELECT * FROM cached_invitations")
    suspend fun all(): List<CachedInvitationEntity>

    /** Removes cached invitations whose ids are not in [keep]. */
    @Query("DELETE FROM cached_invitations WHERE invitationId NOT IN (:keep)")
    suspend fun deleteMissingFrom(keep: List<String>)

    @Query("DELETE FROM cached_invitations")
    suspend fun deleteAll()

    @Query("UPDATE cached_invitations SET revokedAt = :revokedAt WHERE invitationId = :invitationId")
    suspend fun markRevoked(invitationId: String, revokedAt: Long)

    /**
     * Replaces the cache with [invitations] and evicts any row no longer present.
     */
    @Transaction
    suspend fun replaceAll(invitations: List<CachedInvitationEntity>) {
        // An empty list would build NOT IN with no placeholders, so the table is cleared directly
        // instead, leaving an empty cache.
        if (invitations.isEmpty()) {
            deleteAll()
            return
        }
        // Both steps run in one transaction, so the eviction and the upsert commit or roll back
        // together.
        deleteMissingFrom(invitations.map { it.invitationId })
        upsert(invitations)
    }
}
