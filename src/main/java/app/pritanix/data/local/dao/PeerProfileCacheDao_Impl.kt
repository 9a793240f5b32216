/*
 * Implements PeerProfileCacheDao with Room's connection API, mapping CachedPeerProfileEntity to
 * rows of cached_peer_profiles matched on userId. Writes go through one upsert adapter that pairs
 * an INSERT statement with an UPDATE statement. Reads prepare a SELECT, bind any argument and look
 * up column positions by name. They then build entities row by row and close the statement in a
 * finally block. find returns at most one row, all returns every row, and clear deletes every row;
 * the RoomDatabase from the constructor is the only state the methods share.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.pritanix.data.local.entity.CachedPeerProfileEntity

import kotlin.reflect.KClass

@Suppress("ktlint")
public class PeerProfileCacheDao_Impl(
  __db: RoomDatabase,
) : PeerProfileCacheDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call; the INSERT half and the UPDATE half bind
   * the same five fields in the same order.
   */
  private val __upsertAdapterOfCachedPeerProfileEntity: EntityUpsertAdapter<CachedPeerProfileEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfCachedPeerProfileEntity = EntityUpsertAdapter<CachedPeerProfileEntity>(object : EntityInsertAdapter<CachedPeerProfileEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `cached_peer_profiles` (`userId`,`displayName`,`avatarMediaId`,`avatarVersion`,`cachedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedPeerProfileEntity) {
        // Parameter indexes are 1-based and follow the column list in the query text, so changing
        // one side without the other would put values in the wrong columns.
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.displayName)
        val _tmpAvatarMediaId: String? = entity.avatarMediaId
        // avatarMediaId is the only nullable field, and bindText takes a non-null String, so null
        // needs its own bindNull.
        if (_tmpAvatarMediaId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAvatarMediaId)
        }
        // avatarVersion is an Int stored as a 64-bit integer, and the readers narrow it back with
        // toInt().
        statement.bindLong(4, entity.avatarVersion.toLong())
        statement.bindLong(5, entity.cachedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<CachedPeerProfileEntity>() {
      protected override fun createQuery(): String = "UPDATE `cached_peer_profiles` SET `userId` = ?,`displayName` = ?,`avatarMediaId` = ?,`avatarVersion` = ?,`cachedAt` = ? WHERE `userId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CachedPeerProfileEntity) {
        statement.bindText(1, entity.userId)
        statement.bindText(2, entity.displayName)
        val _tmpAvatarMediaId: String? = entity.avatarMediaId
        if (_tmpAvatarMediaId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAvatarMediaId)
        }
        statement.bindLong(4, entity.avatarVersion.toLong())
        statement.bindLong(5, entity.cachedAt)
        // userId fills both the SET (index 1) and the WHERE clause (index 6) with the same value,
        // so an update rewrites the matching row and never changes its key.
        statement.bindText(6, entity.userId)
      }
    })
  }

  /**
   * Runs on a writable connection inside a transaction. Room's upsert tries the INSERT first and
   * runs the UPDATE if the insert hits a key conflict, so a second upsert for the same userId
   * overwrites the earlier row.
   */
  public override suspend fun upsert(profile: CachedPeerProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCachedPeerProfileEntity.upsert(_connection, profile)
  }

  public override suspend fun find(userId: String): CachedPeerProfileEntity? {
    val _sql: String = "SELECT * FROM cached_peer_profiles WHERE userId = ?"
    // Uses a read-only connection without a transaction, which is enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        // Positions are looked up by name, so the column order of SELECT * does not matter, and a
        // missing column throws instead of reading the wrong field.
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfAvatarMediaId: Int = getColumnIndexOrThrow(_stmt, "avatarMediaId")
        val _columnIndexOfAvatarVersion: Int = getColumnIndexOrThrow(_stmt, "avatarVersion")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: CachedPeerProfileEntity?
        if (_stmt.step()) {
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpAvatarMediaId: String?
          if (_stmt.isNull(_columnIndexOfAvatarMediaId)) {
            _tmpAvatarMediaId = null
          } else {
            _tmpAvatarMediaId = _stmt.getText(_columnIndexOfAvatarMediaId)
          }
          val _tmpAvatarVersion: Int
          _tmpAvatarVersion = _stmt.getLong(_columnIndexOfAvatarVersion).toInt()
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result = CachedPeerProfileEntity(_tmpUserId,_tmpDisplayName,_tmpAvatarMediaId,_tmpAvatarVersion,_tmpCachedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun all(): List<CachedPeerProfileEntity> {
    val _sql: String = "SELECT * FROM cached_peer_profiles"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfAvatarMediaId: Int = getColumnIndexOrThrow(_stmt, "avatarMediaId")
        val _columnIndexOfAvatarVersion: Int = getColumnIndexOrThrow(_stmt, "avatarVersion")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: MutableList<CachedPeerProfileEntity> = mutableListOf()
        // Each step() moves to the next row until it returns false, so an empty table gives an
        // empty list.
        while (_stmt.step()) {
          val _item: CachedPeerProfileEntity
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpAvatarMediaId: String?
          if (_stmt.isNull(_columnIndexOfAvatarMediaId)) {
            _tmpAvatarMediaId = null
          } else {
            _tmpAvatarMediaId = _stmt.getText(_columnIndexOfAvatarMediaId)
          }
          val _tmpAvatarVersion: Int
          _tmpAvatarVersion = _stmt.getLong(_columnIndexOfAvatarVersion).toInt()
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = CachedPeerProfileEntity(_tmpUserId,_tmpDisplayName,_tmpAvatarMediaId,_tmpAvatarVersion,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clear() {
    val _sql: String = "DELETE FROM cached_peer_profiles"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step() runs the DELETE. It produces no rows, and the statement is closed even
        // if execution throws.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps through the built-in text and integer bindings.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
