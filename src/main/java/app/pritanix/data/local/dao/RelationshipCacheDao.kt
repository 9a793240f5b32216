/*
 * Room DAO over the cached_relationships table. It offers a batch upsert, a listing with the
 * newest createdAt first, and deletes by peer, by absent id or of every row. replaceAll runs a
 * prune and then an upsert inside one transaction, so afterwards the table holds exactly the list
 * it was given.
 */
package app.pritanix.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import app.pritanix.data.local.entity.CachedRelationshipEntity

/**
 * Local cache of relationships in the `cached_relationships` table.
 */
@Dao
interface RelationshipCacheDao {
    @Upsert
    suspend fun upsert(relationships: List<CachedRelationshipEntity>)

    @Query("SELECT * FROM cached_relationships ORDER BY createdAt DESC")
    suspend fun all(): List<CachedRelationshipEntity>

    @Query("DELETE FROM cached_relationships WHERE relationshipId NOT IN (:keep)")
    suspend fun deleteMissingFrom(keep: List<String>)

    @Query("DELETE FROM cached_relationships WHERE peerUserId = :peerUserId")
    suspend fun deletePeer(peerUserId: String)

    @Query("DELETE FROM cached_relationships")
    suspend fun deleteAll()

    /** Replace the full local set with [relationships], removing rows that are not in it. */
    @Transaction
    suspend fun replaceAll(relationships: List<CachedRelationshipEntity>) {
        // An empty list clears the whole table directly and skips the id filter.
        if (relationships.isEmpty()) {
            deleteAll()
        } else {
            // Pruning comes before the upsert. For example, cached {a,b,c} and new {b,d} deletes a
            // and c, updates b in place and inserts d.
            deleteMissingFrom(relationships.map { it.relationshipId })
            upsert(relationships)
        }
    }
}
