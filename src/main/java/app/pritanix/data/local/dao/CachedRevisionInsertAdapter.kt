/*
 * Binds a CachedRevisionEntity into an INSERT of all eleven cached_revisions columns, in the same
 * order as its update half.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.CachedRevisionEntity

/**
 * The insert half of the revision upsert pair. Bind order must match the column list in the query.
 */
public class CachedRevisionInsertAdapter : EntityInsertAdapter<CachedRevisionEntity>() {
  /**
   * Eleven placeholders and no WHERE, so binding stops at position 11.
   */
  protected override fun createQuery(): String =
      "INSERT INTO `cached_revisions` (`revisionId`,`noteId`,`sequence`,`baseSequence`,`authorUserId`,`authorDeviceId`,`liveSessionId`,`contentHash`,`createdAt`,`cachedAt`,`roomId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CachedRevisionEntity) {
    statement.bindText(1, entity.revisionId)
    statement.bindText(2, entity.noteId)
    // sequence and baseSequence are Int fields widened to Long for binding.
    statement.bindLong(3, entity.sequence.toLong())
    statement.bindLong(4, entity.baseSequence.toLong())
    statement.bindText(5, entity.authorUserId)
    statement.bindText(6, entity.authorDeviceId)
    val _tmpLiveSessionId: String? = entity.liveSessionId
    if (_tmpLiveSessionId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpLiveSessionId)
    }
    statement.bindText(8, entity.contentHash)
    statement.bindLong(9, entity.createdAt)
    statement.bindLong(10, entity.cachedAt)
    // A revision with no room binds NULL, the same value older rows got when the column was added.
    val _tmpRoomId: String? = entity.roomId
    if (_tmpRoomId == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpRoomId)
    }
  }
}
