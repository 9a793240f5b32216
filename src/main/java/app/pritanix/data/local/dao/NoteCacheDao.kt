package app.pritanix.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import app.pritanix.data.local.entity.CachedNoteEntity
import app.pritanix.data.local.entity.CachedRevisionEntity
import app.pritanix.data.local.entity.HiddenNoteEntity

/**
 * The device's copy of notes, their revisions and the notes hidden on this device.
 */
@Dao
interface NoteCacheDao {
    @Upsert
    suspend fun upsertNote(note: CachedNoteEntity)

    @Upsert
    suspend fun upsertRevisions(revisions: List<CachedRevisionEntity>)

    /** Hides [note] on this device; [findNote] and [notes] no longer return it. */
    @Upsert
    suspend fun hideNote(note: HiddenNoteEntity)

    @Query("DELETE FROM hidden_notes WHERE noteId = :noteId")
    suspend fun unhideNote(noteId: String)

    @Query("DELETE FROM cached_notes WHERE noteId = :noteId")
    suspend fun deleteNote(noteId: String)

    @Query("DELETE FROM cached_revisions WHERE noteId = :noteId")
    suspend fun deleteRevisions(noteId: String)

    @Query("DELETE FROM cached_revisions WHERE revisionId = :revisionId")
    suspend fun deleteRevision(revisionId: String)

    /** Deletes the revisions of [noteId] whose ids are not in [keep]. */
    @Query("DELETE FROM cached_revisions WHERE noteId = :noteId AND revisionId NOT IN (:keep)")
    suspend fun deleteRevisionsExcept(noteId: String, keep: List<String>)

    /** The note unless it is missing or hidden. */
    @Query(
        "SELECT * FROM cached_notes WHERE noteId = :noteId AND noteId NOT IN " +
            "(SELECT noteId FROM hidden_notes)",
    )
    suspend fun findNote(noteId: String): CachedNoteEntity?

    /** The conversation's visible notes, most recently updated first. */
    @Query(
        "SELECT * FROM cached_notes WHERE conversationId = :conversationId AND noteId NOT IN " +
            "(SELECT noteId FROM hidden_notes) ORDER BY updatedAt DESC",
    )
    suspend fun notes(conversationId: String): List<CachedNoteEntity>

    /** Every cached note, hidden ones included. */
    @Query("SELECT * FROM cached_notes")
    suspend fun allNotes(): List<CachedNoteEntity>

    @Query("SELECT * FROM cached_revisions WHERE noteId = :noteId ORDER BY sequence ASC")
    suspend fun revisions(noteId: String): List<CachedRevisionEntity>

    @Query("DELETE FROM cached_notes WHERE conversationId = :conversationId")
    suspend fun deleteNotesIn(conversationId: String)

    @Query(
        "DELETE FROM cached_revisions WHERE noteId IN " +
            "(SELECT noteId FROM cached_notes WHERE conversationId = :conversationId)",
    )
    suspend fun deleteRevisionsIn(conversationId: String)

    @Query("DELETE FROM cached_notes WHERE conversationId = :conversationId AND noteId NOT IN (:keep)")
    suspend fun deleteNotesMissingFrom(conversationId: String, keep: List<String>)

    @Query(
        "DELETE FROM cached_revisions WHERE noteId IN (SELECT noteId FROM cached_notes " +
            "WHERE conversationId = :conversationId AND noteId NOT IN (:keep))",
    )
    suspend fun deleteRevisionsMissingFrom(conversationId: String, keep: List<String>)

    /**
     * Removes the conversation's cached notes and their revisions. Revisions go first, since
     * they are found through the note rows.
     */
    @Transaction
    suspend fun deleteConversation(conversationId: String) {
        deleteRevisionsIn(conversationId)
        deleteNotesIn(conversationId)
    }

    /**
     * Makes [notes] the conversation's cached notes: notes missing from it are dropped with their
     * revisions, the rest are written.
     */
    @Transaction
    suspend fun replaceNotesIn(conversationId: String, notes: List<CachedNoteEntity>) {
        val keep = notes.map { it.noteId }
        deleteRevisionsMissingFrom(conversationId, keep)
        deleteNotesMissingFrom(conversationId, keep)
        notes.forEach { upsertNote(it) }
    }
}
