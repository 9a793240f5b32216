/*
 * Room DAO over sync_state, which holds one lastSyncedAt value per resourceKey. upsert writes a
 * row, find returns it or null, and count returns the number of rows.
 */
package app.pritanix.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import app.pritanix.data.local.entity.SyncStateEntity

@Dao
interface SyncStateDao {
    @Upsert
    suspend fun upsert(state: SyncStateEntity)

    @Query("SELECT * FROM sync_state WHERE resourceKey = :resourceKey")
    suspend fun find(resourceKey: String): SyncStateEntity?

    @Query("SELECT COUNT(*) FROM sync_state")
    suspend fun count(): Int
}
