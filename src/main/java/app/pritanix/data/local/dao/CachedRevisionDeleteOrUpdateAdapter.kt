/*
 * Binds a CachedRevisionEntity into an UPDATE of cached_revisions that rewrites all eleven columns
 * of the row whose revisionId matches.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.CachedRevisionEntity

/**
 * The update half of the revision upsert pair, matching rows by revisionId.
 */
public class CachedRevisionDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<CachedRevisionEntity>() {
  /**
   * Twelve placeholders: eleven in SET, then revisionId again for WHERE, so the key is rewritten
   * to itself.
   */
  protected override fun createQuery(): String =
      "UPDATE `cached_revisions` SET `revisionId` = ?,`noteId` = ?,`sequence` = ?,`baseSequence` = ?,`authorUserId` = ?,`authorDeviceId` = ?,`liveSessionId` = ?,`contentHash` = ?,`createdAt` = ?,`cachedAt` = ?,`roomId` = ? WHERE `revisionId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: CachedRevisionEntity) {
    statement.bindText(1, entity.revisionId)
    statement.bindText(2, entity.noteId)
    statement.bindLong(3, entity.sequence.toLong())
    statement.bindLong(4, entity.baseSequence.toLong())
    statement.bindText(5, entity.authorUserId)
    statement.bindText(6, entity.authorDeviceId)
    val _tmpLiveSessionId: String? = entity.liveSessionId
    // liveSessionId and roomId are the nullable fields, bound as NULL so an update can clear them.
    if (_tmpLiveSessionId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpLiveSessionId)
    }
    statement.bindText(8, entity.contentHash)
    statement.bindLong(9, entity.createdAt)
    statement.bindLong(10, entity.cachedAt)
    // roomId sits last, matching its place as the column appended by the version 10 to 11
    // migration.
    val _tmpRoomId: String? = entity.roomId
    if (_tmpRoomId == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpRoomId)
    }
    // Binds the key for WHERE; an unknown revisionId updates no row.
    statement.bindText(12, entity.revisionId)
  }
}
