/*
 * Keeps drawing drafts addressed by draftKey: upsert inserts or overwrites one, find returns it or
 * null, findAll fetches any set of keys in one query, and delete removes one.
 */
package app.pritanix.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import app.pritanix.data.local.entity.DrawingDraftEntity

@Dao
interface DrawingDraftDao {
    @Upsert
    suspend fun upsert(draft: DrawingDraftEntity)

    @Query("SELECT * FROM drawing_drafts WHERE draftKey = :draftKey")
    suspend fun find(draftKey: String): DrawingDraftEntity?

    @Query("SELECT * FROM drawing_drafts WHERE draftKey IN (:draftKeys)")
    suspend fun findAll(draftKeys: List<String>): List<DrawingDraftEntity>

    @Query("DELETE FROM drawing_drafts WHERE draftKey = :draftKey")
    suspend fun delete(draftKey: String)
}
