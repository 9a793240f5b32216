/*
 * Rewrites an existing cached_group_members row from a CachedGroupMemberEntity, setting all five
 * columns and finding the row by its conversationId and userId pair.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.CachedGroupMemberEntity

public class CachedGroupMemberUpdateAdapter : EntityDeleteOrUpdateAdapter<CachedGroupMemberEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `cached_group_members` SET `conversationId` = ?,`userId` = ?,`displayName` = ?,`role` = ?,`joinedAt` = ? WHERE `conversationId` = ? AND `userId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: CachedGroupMemberEntity) {
    statement.bindText(1, entity.conversationId)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.displayName)
    statement.bindText(4, entity.role)
    statement.bindLong(5, entity.joinedAt)
    // Parameters 6 and 7 repeat the pair bound at 1 and 2, so a member's keys never move.
    statement.bindText(6, entity.conversationId)
    statement.bindText(7, entity.userId)
  }
}
