/*
 * Implements SyncStateDao over a RoomDatabase with one upsert adapter and two read queries. Each
 * method prepares a statement on a connection from performSuspending and closes it in a finally
 * block. The upsert tries an INSERT of resourceKey and lastSyncedAt and falls back to an UPDATE
 * keyed on resourceKey when that row exists, so each key keeps one row. find maps at most one row
 * into a SyncStateEntity, and count reads a single integer.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import app.pritanix.data.local.entity.SyncStateEntity

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class SyncStateDao_Impl(
  __db: RoomDatabase,
) : SyncStateDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfSyncStateEntity: EntityUpsertAdapter<SyncStateEntity>
  init {
    this.__db = __db
    // Adapter tries the INSERT first and switches to the UPDATE when the resourceKey already
    // exists.
    this.__upsertAdapterOfSyncStateEntity = EntityUpsertAdapter<SyncStateEntity>(object :
        EntityInsertAdapter<SyncStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `sync_state` (`resourceKey`,`lastSyncedAt`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SyncStateEntity) {
        statement.bindText(1, entity.resourceKey)
        statement.bindLong(2, entity.lastSyncedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<SyncStateEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `sync_state` SET `resourceKey` = ?,`lastSyncedAt` = ? WHERE `resourceKey` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SyncStateEntity) {
        statement.bindText(1, entity.resourceKey)
        statement.bindLong(2, entity.lastSyncedAt)
        // The third binding fills the WHERE key, matching the row by its own resourceKey.
        statement.bindText(3, entity.resourceKey)
      }
    })
  }

  public override suspend fun upsert(state: SyncStateEntity): Unit {
    // The flags mark this as a write (not read-only) run in a transaction.
    performSuspending(__db, false, true) { _connection: SQLiteConnection ->
      __upsertAdapterOfSyncStateEntity.upsert(_connection, state)
    }
  }

  public override suspend fun find(resourceKey: String): SyncStateEntity? {
    val _sql: String = "SELECT * FROM sync_state WHERE resourceKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, resourceKey)
        // Column indices come from the prepared statement, so they can be read before the first
        // step.
        val _columnIndexOfResourceKey: Int = getColumnIndexOrThrow(_stmt, "resourceKey")
        val _columnIndexOfLastSyncedAt: Int = getColumnIndexOrThrow(_stmt, "lastSyncedAt")
        // Only the first row is read. If no row matches, step returns false and the result is
        // null.
        val _result: SyncStateEntity?
        if (_stmt.step()) {
          val _tmpResourceKey: String
          _tmpResourceKey = _stmt.getText(_columnIndexOfResourceKey)
          val _tmpLastSyncedAt: Long
          _tmpLastSyncedAt = _stmt.getLong(_columnIndexOfLastSyncedAt)
          _result = SyncStateEntity(_tmpResourceKey,_tmpLastSyncedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sync_state"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY yields one row; the 0 fallback covers a step that returns
        // false.
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as a Long and is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
