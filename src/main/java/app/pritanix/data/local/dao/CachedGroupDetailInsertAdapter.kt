/*
 * Writes one CachedGroupDetailEntity as a new cached_group_details row: createQuery supplies an
 * INSERT with eight placeholders, and bind fills them 1 to 8 in the same column order, so the two
 * lists must change together.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.CachedGroupDetailEntity

public class CachedGroupDetailInsertAdapter : EntityInsertAdapter<CachedGroupDetailEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `cached_group_details` (`conversationId`,`name`,`ownerUserId`,`membershipVersion`,`memberCount`,`myRole`,`accessible`,`refreshedAt`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CachedGroupDetailEntity) {
    statement.bindText(1, entity.conversationId)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.ownerUserId)
    statement.bindLong(4, entity.membershipVersion.toLong())
    statement.bindLong(5, entity.memberCount.toLong())
    statement.bindText(6, entity.myRole)
    // Stored as 1 or 0, and GroupCacheDao.detail filters on accessible = 1.
    val _tmp: Int = if (entity.accessible) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindLong(8, entity.refreshedAt)
  }
}
