/*
 * Implements RelationshipCacheDao against a RoomDatabase. Each method prepares a SQLite statement
 * on a connection obtained through performSuspending, binds its parameters by 1-based position,
 * steps it and closes it in a finally block, even when binding or stepping throws. Writes go
 * through one upsert adapter that pairs an INSERT with an UPDATE keyed on relationshipId. Reads
 * map each row back into a CachedRelationshipEntity by column name. replaceAll runs the
 * interface's default body inside performInTransactionSuspending, so its delete and upsert calls
 * share one transaction.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import app.pritanix.data.local.entity.CachedRelationshipEntity

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class RelationshipCacheDao_Impl(
  __db: RoomDatabase,
) : RelationshipCacheDao {
  /**
   * Database handle used by every method; init assigns it from the constructor parameter of the
   * same name.
   */
  private val __db: RoomDatabase

  private val __upsertAdapterOfCachedRelationshipEntity:
      EntityUpsertAdapter<CachedRelationshipEntity>
  init {
    this.__db = __db
    // The upsert adapter first tries the INSERT below. When a row with the same relationshipId
    // already exists, it runs the UPDATE instead, so each id keeps at most one row.
    this.__upsertAdapterOfCachedRelationshipEntity = EntityUpsertAdapter<CachedRelationshipEntity>(object : EntityInsertAdapter<CachedRelationshipEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `cached_relationships` (`relationshipId`,`type`,`createdAt`,`peerUserId`,`peerDisplayName`,`peerHasPartner`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedRelationshipEntity) {
        statement.bindText(1, entity.relationshipId)
        statement.bindText(2, entity.type)
        statement.bindLong(3, entity.createdAt)
        statement.bindText(4, entity.peerUserId)
        statement.bindText(5, entity.peerDisplayName)
        // SQLite has no boolean type, so peerHasPartner is stored as 1 or 0 in an integer column.
        val _tmp: Int = if (entity.peerHasPartner) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<CachedRelationshipEntity>() {
      protected override fun createQuery(): String = "UPDATE `cached_relationships` SET `relationshipId` = ?,`type` = ?,`createdAt` = ?,`peerUserId` = ?,`peerDisplayName` = ?,`peerHasPartner` = ? WHERE `relationshipId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CachedRelationshipEntity) {
        statement.bindText(1, entity.relationshipId)
        statement.bindText(2, entity.type)
        statement.bindLong(3, entity.createdAt)
        statement.bindText(4, entity.peerUserId)
        statement.bindText(5, entity.peerDisplayName)
        val _tmp: Int = if (entity.peerHasPartner) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // The seventh placeholder is the WHERE key, which matches the row by its own
        // relationshipId.
        statement.bindText(7, entity.relationshipId)
      }
    })
  }

  public override suspend fun replaceAll(relationships: List<CachedRelationshipEntity>): Unit {
    // The transaction makes the prune and the upsert in replaceAll commit or roll back together;
    // super@ calls the interface's default body rather than this override.
    performInTransactionSuspending(__db) {
      super@RelationshipCacheDao_Impl.replaceAll(relationships)
    }
  }

  public override suspend fun upsert(relationships: List<CachedRelationshipEntity>): Unit {
    // The flags mark this as a write (not read-only) run in a transaction, so a whole list of rows
    // is upserted as one unit.
    performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      __upsertAdapterOfCachedRelationshipEntity.upsert(_connection, relationships)
    }
  }

  public override suspend fun all(): List<CachedRelationshipEntity> {
    val _sql: String = "SELECT * FROM cached_relationships ORDER BY createdAt DESC"
    // The flags (true, false) make this a read-only call with no transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once, before the loop; getColumnIndexOrThrow throws if the
        // result lacks the column.
        val _columnIndexOfRelationshipId: Int = getColumnIndexOrThrow(_stmt, "relationshipId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfPeerUserId: Int = getColumnIndexOrThrow(_stmt, "peerUserId")
        val _columnIndexOfPeerDisplayName: Int = getColumnIndexOrThrow(_stmt, "peerDisplayName")
        val _columnIndexOfPeerHasPartner: Int = getColumnIndexOrThrow(_stmt, "peerHasPartner")
        val _result: MutableList<CachedRelationshipEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedRelationshipEntity
          val _tmpRelationshipId: String
          _tmpRelationshipId = _stmt.getText(_columnIndexOfRelationshipId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpPeerUserId: String
          _tmpPeerUserId = _stmt.getText(_columnIndexOfPeerUserId)
          val _tmpPeerDisplayName: String
          _tmpPeerDisplayName = _stmt.getText(_columnIndexOfPeerDisplayName)
          val _tmpPeerHasPartner: Boolean
          val _tmp: Int
          // Any nonzero stored integer reads back as true, the inverse of the 1/0 binding used on
          // write.
          _tmp = _stmt.getLong(_columnIndexOfPeerHasPartner).toInt()
          _tmpPeerHasPartner = _tmp != 0
          _item = CachedRelationshipEntity(_tmpRelationshipId,_tmpType,_tmpCreatedAt,_tmpPeerUserId,_tmpPeerDisplayName,_tmpPeerHasPartner)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMissingFrom(keep: List<String>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM cached_relationships WHERE relationshipId NOT IN (")
    val _inputSize: Int = keep.size
    // Adds one placeholder for each id. For example, a keep list of size 3 yields NOT IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Ids are bound in the order of keep, starting at index 1 to match the placeholders.
      var _argIndex: Int = 1
      try {
        for (_item: String in keep) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the DELETE, which returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll(): Unit {
    val _sql: String = "DELETE FROM cached_relationships"
    performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePeer(peerUserId: String): Unit {
    val _sql: String = "DELETE FROM cached_relationships WHERE peerUserId = ?"
    performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Removes every cached relationship whose peerUserId equals the argument, whatever its
        // relationshipId.
        _stmt.bindText(_argIndex, peerUserId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to text or an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
