/*
 * Declares reads of cached peer profiles by userId or in full, a whole-row replace on conflict,
 * and a full clear.
 */
package app.pritanix.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.pritanix.data.local.entity.CachedPeerProfileEntity

/**
 * Room DAO for the peer-profile cache.
 */
@Dao
interface PeerProfileCacheDao {
    @Query("SELECT * FROM peer_profile_cache WHERE userId = :userId")
    suspend fun find(userId: String): CachedPeerProfileEntity?

    @Query("SELECT * FROM peer_profile_cache")
    suspend fun all(): List<CachedPeerProfileEntity>

    /**
     * On a key conflict, REPLACE deletes the existing row and inserts this one, so every column is
     * overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(profile: CachedPeerProfileEntity)

    @Query("DELETE FROM peer_profile_cache")
    suspend fun clear()
}
