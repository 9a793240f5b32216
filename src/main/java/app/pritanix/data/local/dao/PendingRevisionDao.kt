/*
 * Declares Room access to pending_revisions: upsert and lookup by pendingId, and a one-shot list
 * of rows whose state is draft, failed or sending. It also declares live streams of all rows or
 * one note's rows, and deletes by pendingId or noteId.
 */
package app.pritanix.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import app.pritanix.data.local.entity.PendingRevisionEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface PendingRevisionDao {
    @Upsert
    suspend fun upsert(pending: PendingRevisionEntity)

    @Query("SELECT * FROM pending_revisions WHERE pendingId = :pendingId")
    suspend fun find(pendingId: String): PendingRevisionEntity?

    @Query("SELECT * FROM pending_revisions WHERE state = 'draft' OR state = 'failed' OR state = 'sending'")
    suspend fun sendable(): List<PendingRevisionEntity>

    /**
     * Room re-runs this query and emits a new list whenever pending_revisions changes, so
     * collectors see upserts and deletes without polling.
     */
    @Query("SELECT * FROM pending_revisions")
    fun observeAll(): Flow<List<PendingRevisionEntity>>

    @Query("SELECT * FROM pending_revisions WHERE noteId = :noteId")
    fun observeForNote(noteId: String): Flow<List<PendingRevisionEntity>>

    @Query("DELETE FROM pending_revisions WHERE pendingId = :pendingId")
    suspend fun delete(pendingId: String)

    @Query("DELETE FROM pending_revisions WHERE noteId = :noteId")
    suspend fun deleteForNote(noteId: String)
}
