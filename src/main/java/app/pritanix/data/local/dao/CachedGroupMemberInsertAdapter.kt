/*
 * Inserts one CachedGroupMemberEntity into cached_group_members, binding its five fields to the
 * placeholders in column order, four as text and joinedAt as a Long, so the column list and the
 * bind indexes must stay aligned.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.CachedGroupMemberEntity

public class CachedGroupMemberInsertAdapter : EntityInsertAdapter<CachedGroupMemberEntity>() {
  protected override fun createQuery(): String =
      "INSERT INTO `cached_group_members` (`conversationId`,`userId`,`displayName`,`role`,`joinedAt`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CachedGroupMemberEntity) {
    statement.bindText(1, entity.conversationId)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.displayName)
    statement.bindText(4, entity.role)
    statement.bindLong(5, entity.joinedAt)
  }
}
