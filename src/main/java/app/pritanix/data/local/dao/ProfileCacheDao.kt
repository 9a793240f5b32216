/*
 * Caches a single profile row: upsert writes it, and find returns only the row keyed 'self', or
 * null.
 */
package app.pritanix.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import app.pritanix.data.local.entity.CachedProfileEntity

@Dao
interface ProfileCacheDao {
    @Upsert
    suspend fun upsert(profile: CachedProfileEntity)

    @Query("SELECT * FROM cached_profile WHERE profileKey = 'self'")
    suspend fun find(): CachedProfileEntity?
}
