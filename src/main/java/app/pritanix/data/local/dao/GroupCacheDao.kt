/*
 * Caches group details and member lists per conversationId. replaceMembers swaps a member list in
 * one step, and markInaccessible hides a detail from detail() without deleting it.
 */
package app.pritanix.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import app.pritanix.data.local.entity.CachedGroupDetailEntity
import app.pritanix.data.local.entity.CachedGroupMemberEntity

@Dao
interface GroupCacheDao {
    @Upsert
    suspend fun upsertDetail(detail: CachedGroupDetailEntity)

    @Upsert
    suspend fun upsertMembers(members: List<CachedGroupMemberEntity>)

    /**
     * Deleting first, inside one transaction, drops members missing from the new list, and a
     * failure rolls both steps back.
     */
    @Transaction
    suspend fun replaceMembers(
        conversationId: String,
        members: List<CachedGroupMemberEntity>,
    ) {
        deleteMembers(conversationId)
        upsertMembers(members)
    }

    /**
     * Returns null for an absent row and for one flagged inaccessible by markInaccessible.
     */
    @Query(
        "SELECT * FROM cached_group_details WHERE conversationId = " +
            ":conversationId AND accessible = 1",
    )
    suspend fun detail(conversationId: String): CachedGroupDetailEntity?

    @Query(
        "SELECT * FROM cached_group_members WHERE conversationId = " +
            ":conversationId ORDER BY role ASC, displayName COLLATE NOCASE ASC, userId ASC",
    )
    /**
     * Sorted by the role text, then by displayName ignoring ASCII case, with userId as the final
     * tie-break.
     */
    suspend fun members(conversationId: String): List<CachedGroupMemberEntity>

    @Query("DELETE FROM cached_group_members WHERE conversationId = :conversationId")
    suspend fun deleteMembers(conversationId: String)

    @Query("DELETE FROM cached_group_details WHERE conversationId = :conversationId")
    suspend fun deleteDetail(conversationId: String)

    @Query("UPDATE cached_group_details SET accessible = 0 WHERE conversationId = :conversationId")
    suspend fun markInaccessible(conversationId: String)
}
