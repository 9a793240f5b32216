/*
 * Overwrites every column of an existing cached_group_details row from a CachedGroupDetailEntity.
 * Parameters 1 to 8 set the columns in the same order as the insert adapter, and parameter 9
 * selects the row; a key with no row changes nothing.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.CachedGroupDetailEntity

public class CachedGroupDetailUpdateAdapter : EntityDeleteOrUpdateAdapter<CachedGroupDetailEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `cached_group_details` SET `conversationId` = ?,`name` = ?,`ownerUserId` = ?,`membershipVersion` = ?,`memberCount` = ?,`myRole` = ?,`accessible` = ?,`refreshedAt` = ? WHERE `conversationId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: CachedGroupDetailEntity) {
    statement.bindText(1, entity.conversationId)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.ownerUserId)
    statement.bindLong(4, entity.membershipVersion.toLong())
    statement.bindLong(5, entity.memberCount.toLong())
    statement.bindText(6, entity.myRole)
    val _tmp: Int = if (entity.accessible) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    statement.bindLong(8, entity.refreshedAt)
    // Rebinds conversationId for the WHERE clause, so parameter 1 writes the key back unchanged.
    statement.bindText(9, entity.conversationId)
  }
}
