/*
 * Implements the group cache DAO over cached_group_details and cached_group_members. Writes go
 * through two upsert adapters built in init, each pairing an insert adapter with an update
 * adapter, and run on a writable connection inside a transaction; reads run read-only without one.
 * Each query prepares its SQL, binds conversationId at position 1, maps rows by column name and
 * closes the statement in finally. detail hides rows flagged inaccessible, so markInaccessible
 * takes a group out of detail without deleting its row, while members ignores that flag.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.CachedGroupDetailEntity
import app.pritanix.data.local.entity.CachedGroupMemberEntity
import kotlin.reflect.KClass

/**
 * Implements GroupCacheDao over the tables cached_group_details and cached_group_members.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class GroupCacheDao_Impl(
  __db: RoomDatabase,
) : GroupCacheDao {
  private val __db: RoomDatabase

  /**
   * An upsert inserts the row and updates it instead when its key already exists, so repeated
   * refreshes do not fail on duplicates.
   */
  private val __upsertAdapterOfCachedGroupDetailEntity: EntityUpsertAdapter<CachedGroupDetailEntity>

  private val __upsertAdapterOfCachedGroupMemberEntity: EntityUpsertAdapter<CachedGroupMemberEntity>

  init {
    this.__db = __db
    // Each pair must match its table's key: conversationId for details, and conversationId with
    // userId for members, as the version 6 to 7 migration creates them.
    this.__upsertAdapterOfCachedGroupDetailEntity = EntityUpsertAdapter<CachedGroupDetailEntity>(CachedGroupDetailInsertAdapter(), CachedGroupDetailUpdateAdapter())
    this.__upsertAdapterOfCachedGroupMemberEntity = EntityUpsertAdapter<CachedGroupMemberEntity>(CachedGroupMemberInsertAdapter(), CachedGroupMemberUpdateAdapter())
  }

  public override suspend fun upsertDetail(detail: CachedGroupDetailEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCachedGroupDetailEntity.upsert(_connection, detail)
  }

  /**
   * An empty list writes nothing, and cached members missing from the list are left in place.
   */
  public override suspend fun upsertMembers(members: List<CachedGroupMemberEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCachedGroupMemberEntity.upsert(_connection, members)
  }

  /**
   * Runs the interface's own default replaceMembers inside one transaction, so the DAO calls in
   * that body commit together or not at all.
   */
  public override suspend fun replaceMembers(conversationId: String, members: List<CachedGroupMemberEntity>): Unit = performInTransactionSuspending(__db) {
    super@GroupCacheDao_Impl.replaceMembers(conversationId, members)
  }

  public override suspend fun detail(conversationId: String): CachedGroupDetailEntity? {
    // Only rows with accessible = 1 match, so a group marked inaccessible reads as null, just like
    // a missing one.
    val _sql: String = "SELECT * FROM cached_group_details WHERE conversationId = ? AND accessible = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        // Column indexes are looked up by name, so SELECT * works whatever order the table's
        // columns are in; a missing column throws.
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfMembershipVersion: Int = getColumnIndexOrThrow(_stmt, "membershipVersion")
        val _columnIndexOfMemberCount: Int = getColumnIndexOrThrow(_stmt, "memberCount")
        val _columnIndexOfMyRole: Int = getColumnIndexOrThrow(_stmt, "myRole")
        val _columnIndexOfAccessible: Int = getColumnIndexOrThrow(_stmt, "accessible")
        val _columnIndexOfRefreshedAt: Int = getColumnIndexOrThrow(_stmt, "refreshedAt")
        val _result: CachedGroupDetailEntity?
        if (_stmt.step()) {
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpMembershipVersion: Int
          _tmpMembershipVersion = _stmt.getLong(_columnIndexOfMembershipVersion).toInt()
          val _tmpMemberCount: Int
          _tmpMemberCount = _stmt.getLong(_columnIndexOfMemberCount).toInt()
          val _tmpMyRole: String
          _tmpMyRole = _stmt.getText(_columnIndexOfMyRole)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAccessible).toInt()
          val _tmpAccessible: Boolean
          // SQLite has no boolean type, so any non-zero value reads as true; given the filter
          // above, this is always true here.
          _tmpAccessible = _tmp != 0
          val _tmpRefreshedAt: Long
          _tmpRefreshedAt = _stmt.getLong(_columnIndexOfRefreshedAt)
          _result = CachedGroupDetailEntity(_tmpConversationId,_tmpName,_tmpOwnerUserId,_tmpMembershipVersion,_tmpMemberCount,_tmpMyRole,_tmpAccessible,_tmpRefreshedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun members(conversationId: String): List<CachedGroupMemberEntity> {
    // Rows sort by role text, then by display name ignoring case, then by userId, so members with
    // the same role and name still come back in a fixed order.
    val _sql: String = "SELECT * FROM cached_group_members WHERE conversationId = ? ORDER BY role ASC, displayName COLLATE NOCASE ASC, userId ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfJoinedAt: Int = getColumnIndexOrThrow(_stmt, "joinedAt")
        val _result: MutableList<CachedGroupMemberEntity> = mutableListOf()
        // Steps until no row is left; a conversation with no cached members yields an empty list,
        // not null.
        while (_stmt.step()) {
          val _item: CachedGroupMemberEntity
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpJoinedAt: Long
          _tmpJoinedAt = _stmt.getLong(_columnIndexOfJoinedAt)
          _item = CachedGroupMemberEntity(_tmpConversationId,_tmpUserId,_tmpDisplayName,_tmpRole,_tmpJoinedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every member row of the group but leaves its detail row; deleting no rows is not an
   * error.
   */
  public override suspend fun deleteMembers(conversationId: String) {
    val _sql: String = "DELETE FROM cached_group_members WHERE conversationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Leaves member rows in place, so clearing a group's cached state fully also takes
   * deleteMembers.
   */
  public override suspend fun deleteDetail(conversationId: String) {
    val _sql: String = "DELETE FROM cached_group_details WHERE conversationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markInaccessible(conversationId: String) {
    // Keeps the row but sets accessible to 0, so detail stops returning it while members still
    // lists the cached members.
    val _sql: String = "UPDATE cached_group_details SET accessible = 0 WHERE conversationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed: every column maps directly to a String, Int, Long or Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
