/*
 * Binds a CachedNoteEntity into an UPDATE of cached_notes that rewrites all ten columns of the row
 * whose noteId matches.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.CachedNoteEntity

/**
 * The update half of the note upsert pair, matching rows by noteId.
 */
public class CachedNoteDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<CachedNoteEntity>() {
  /**
   * Eleven placeholders: ten in SET, then noteId again for WHERE, so the key is set to its own
   * value and never changes.
   */
  protected override fun createQuery(): String =
      "UPDATE `cached_notes` SET `noteId` = ?,`conversationId` = ?,`creatorUserId` = ?,`backgroundMediaId` = ?,`backgroundColor` = ?,`currentRevisionId` = ?,`currentSequence` = ?,`createdAt` = ?,`updatedAt` = ?,`cachedAt` = ? WHERE `noteId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: CachedNoteEntity) {
    statement.bindText(1, entity.noteId)
    statement.bindText(2, entity.conversationId)
    statement.bindText(3, entity.creatorUserId)
    val _tmpBackgroundMediaId: String? = entity.backgroundMediaId
    // Nullable fields are bound as an explicit NULL, so the update clears a value that was set
    // before; positions 5 and 6 work the same way.
    if (_tmpBackgroundMediaId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpBackgroundMediaId)
    }
    val _tmpBackgroundColor: Int? = entity.backgroundColor
    if (_tmpBackgroundColor == null) {
      statement.bindNull(5)
    } else {
      // Widening the Int to Long loses nothing, so a negative color keeps its sign.
      statement.bindLong(5, _tmpBackgroundColor.toLong())
    }
    val _tmpCurrentRevisionId: String? = entity.currentRevisionId
    if (_tmpCurrentRevisionId == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpCurrentRevisionId)
    }
    statement.bindLong(7, entity.currentSequence.toLong())
    statement.bindLong(8, entity.createdAt)
    statement.bindLong(9, entity.updatedAt)
    statement.bindLong(10, entity.cachedAt)
    // Position 11 feeds the WHERE clause; if no row has this noteId, nothing changes.
    statement.bindText(11, entity.noteId)
  }
}
