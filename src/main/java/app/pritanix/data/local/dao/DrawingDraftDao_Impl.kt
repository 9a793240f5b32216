/*
 * Runs the DrawingDraftDao queries against the drawing_drafts table through the RoomDatabase it is
 * given. Every call goes through performSuspending, which takes a connection and runs the block;
 * writes ask for a transaction and reads do not. Each read prepares its SQL, binds arguments from
 * index 1, finds column positions by name, maps the rows into DrawingDraftEntity and closes the
 * statement in finally. Upsert is handed to an adapter that pairs an INSERT with an UPDATE.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.DrawingDraftEntity
import kotlin.reflect.KClass

public class DrawingDraftDao_Impl(
  __db: RoomDatabase,
) : DrawingDraftDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfDrawingDraftEntity: EntityUpsertAdapter<DrawingDraftEntity>
  init {
    this.__db = __db
    // The upsert adapter first tries the INSERT, and when that hits a uniqueness conflict on an
    // existing row it runs the UPDATE that matches on draftKey instead.
    this.__upsertAdapterOfDrawingDraftEntity = EntityUpsertAdapter<DrawingDraftEntity>(object :
        EntityInsertAdapter<DrawingDraftEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `drawing_drafts` (`draftKey`,`payload`,`updatedAt`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DrawingDraftEntity) {
        statement.bindText(1, entity.draftKey)
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<DrawingDraftEntity>() {
      protected override fun createQuery(): String = "UPDATE `drawing_drafts` SET `draftKey` = ?,`payload` = ?,`updatedAt` = ? WHERE `draftKey` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DrawingDraftEntity) {
        statement.bindText(1, entity.draftKey)
        statement.bindText(2, entity.payload)
        statement.bindLong(3, entity.updatedAt)
        statement.bindText(4, entity.draftKey)
      }
    })
  }

  /**
   * The arguments are read-only false and in-transaction true, so the insert-or-update pair runs
   * as one write.
   */
  public override suspend fun upsert(draft: DrawingDraftEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfDrawingDraftEntity.upsert(_connection, draft)
  }

  public override suspend fun find(draftKey: String): DrawingDraftEntity? {
    val _sql: String = "SELECT * FROM drawing_drafts WHERE draftKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, draftKey)
        // Column positions come from the result's column names, not from SELECT order, and a
        // missing column throws.
        val _columnIndexOfDraftKey: Int = getColumnIndexOrThrow(_stmt, "draftKey")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: DrawingDraftEntity?
        if (_stmt.step()) {
          val _tmpDraftKey: String
          _tmpDraftKey = _stmt.getText(_columnIndexOfDraftKey)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = DrawingDraftEntity(_tmpDraftKey,_tmpPayload,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the IN list to match the key count: three keys give IN (?,?,?), and an empty list gives
   * IN (), which SQLite accepts and which returns no rows. The order of the results is not tied to
   * the order of draftKeys, and a repeated key matches its row once.
   */
  public override suspend fun findAll(draftKeys: List<String>): List<DrawingDraftEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM drawing_drafts WHERE draftKey IN (")
    val _inputSize: Int = draftKeys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Keys bind in list order from index 1, one per placeholder.
        for (_item: String in draftKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfDraftKey: Int = getColumnIndexOrThrow(_stmt, "draftKey")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DrawingDraftEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: DrawingDraftEntity
          val _tmpDraftKey: String
          _tmpDraftKey = _stmt.getText(_columnIndexOfDraftKey)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item_1 = DrawingDraftEntity(_tmpDraftKey,_tmpPayload,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(draftKey: String) {
    val _sql: String = "DELETE FROM drawing_drafts WHERE draftKey = ?"
    // A single step executes the DELETE, and deleting an absent key does nothing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, draftKey)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column maps straight to String or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
