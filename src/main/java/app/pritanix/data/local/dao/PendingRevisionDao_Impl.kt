/*
 * Stores and reads rows of the pending_revisions table through Room for the PendingRevisionDao
 * interface. Writes go through one upsert adapter, built once in init, or through delete
 * statements keyed by pendingId or noteId. Reads map each row back into a PendingRevisionEntity in
 * three ways: a single lookup, observable flows that re-query whenever the table changes, and a
 * one-shot list. Each list query sorts by createdAt and then by rowid. Every method runs against
 * the same RoomDatabase handle held in __db.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.PendingRevisionEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION")
public class PendingRevisionDao_Impl(
  __db: RoomDatabase,
) : PendingRevisionDao {
  /**
   * The database every method runs against; performSuspending and createFlow both take it to get a
   * connection and to track table changes.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call; it pairs the insert statement with the
   * update statement, and Room's upsert tries the insert first, running the update only when the
   * insert hits a primary-key or unique conflict.
   */
  private val __upsertAdapterOfPendingRevisionEntity: EntityUpsertAdapter<PendingRevisionEntity>
  init {
    this.__db = __db
    // The insert half of the upsert; bind must fill the placeholders in the exact order of the
    // column list in createQuery.
    this.__upsertAdapterOfPendingRevisionEntity = EntityUpsertAdapter<PendingRevisionEntity>(object : EntityInsertAdapter<PendingRevisionEntity>() {
      // Eleven placeholders, one per column, in the same order as the bind indices 1 to 11 below;
      // adding a column means changing both the list and every bind index after it.
      protected override fun createQuery(): String = "INSERT INTO `pending_revisions` (`pendingId`,`noteId`,`baseSequence`,`payload`,`liveSessionId`,`state`,`attempts`,`lastFailure`,`createdAt`,`updatedAt`,`roomId`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PendingRevisionEntity) {
        // Non-null text columns are bound directly; indices start at 1, as SQLite statement
        // binding requires.
        statement.bindText(1, entity.pendingId)
        statement.bindText(2, entity.noteId)
        // SQLite integers bind as Long, so the Int baseSequence is widened; for example 7 is bound
        // as 7L, and reading it back narrows it again with toInt.
        statement.bindLong(3, entity.baseSequence.toLong())
        statement.bindText(4, entity.payload)
        // Copying the nullable property into a local val lets Kotlin smart-cast it to String in
        // the else branch; a null value is stored as SQL NULL rather than as text.
        val _tmpLiveSessionId: String? = entity.liveSessionId
        if (_tmpLiveSessionId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLiveSessionId)
        }
        statement.bindText(6, entity.state)
        statement.bindLong(7, entity.attempts.toLong())
        val _tmpLastFailure: String? = entity.lastFailure
        if (_tmpLastFailure == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastFailure)
        }
        // createdAt and updatedAt are already Long, so they bind without conversion; createdAt is
        // the first sort key of every list query below.
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        val _tmpRoomId: String? = entity.roomId
        if (_tmpRoomId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRoomId)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<PendingRevisionEntity>() {
      // The update half of the upsert rewrites every column, pendingId included, and uses a
      // twelfth placeholder for the WHERE key.
      protected override fun createQuery(): String = "UPDATE `pending_revisions` SET `pendingId` = ?,`noteId` = ?,`baseSequence` = ?,`payload` = ?,`liveSessionId` = ?,`state` = ?,`attempts` = ?,`lastFailure` = ?,`createdAt` = ?,`updatedAt` = ?,`roomId` = ? WHERE `pendingId` = ?"

      // Indices 1 to 11 mirror the insert binding exactly; only index 12 is extra.
      protected override fun bind(statement: SQLiteStatement, entity: PendingRevisionEntity) {
        statement.bindText(1, entity.pendingId)
        statement.bindText(2, entity.noteId)
        statement.bindLong(3, entity.baseSequence.toLong())
        statement.bindText(4, entity.payload)
        val _tmpLiveSessionId: String? = entity.liveSessionId
        if (_tmpLiveSessionId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLiveSessionId)
        }
        statement.bindText(6, entity.state)
        statement.bindLong(7, entity.attempts.toLong())
        val _tmpLastFailure: String? = entity.lastFailure
        if (_tmpLastFailure == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastFailure)
        }
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        val _tmpRoomId: String? = entity.roomId
        if (_tmpRoomId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpRoomId)
        }
        // The WHERE key is the entity's own pendingId, the same value bound to index 1, so an
        // upsert overwrites the row with that id and cannot move a row to a new id.
        statement.bindText(12, entity.pendingId)
      }
    })
  }

  /**
   * Runs as a write inside a transaction, so the insert attempt and any fallback update finish
   * together or not at all.
   */
  public override suspend fun upsert(pending: PendingRevisionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfPendingRevisionEntity.upsert(_connection, pending)
  }

  /**
   * Read-only and outside a transaction; it returns the first matching row, or null when no row
   * has that pendingId.
   */
  public override suspend fun find(pendingId: String): PendingRevisionEntity? {
    val _sql: String = "SELECT * FROM pending_revisions WHERE pendingId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The query has one placeholder, so the index stays 1 for the single bind below.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, pendingId)
        // Columns are resolved by name because SELECT * does not fix their positions; a missing
        // column throws here, before any row is read.
        val _columnIndexOfPendingId: Int = getColumnIndexOrThrow(_stmt, "pendingId")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfBaseSequence: Int = getColumnIndexOrThrow(_stmt, "baseSequence")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfLiveSessionId: Int = getColumnIndexOrThrow(_stmt, "liveSessionId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastFailure: Int = getColumnIndexOrThrow(_stmt, "lastFailure")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "roomId")
        // At most one row is read: a step that returns false leaves the result null, and any
        // further rows are ignored.
        val _result: PendingRevisionEntity?
        if (_stmt.step()) {
          val _tmpPendingId: String
          _tmpPendingId = _stmt.getText(_columnIndexOfPendingId)
          val _tmpNoteId: String
          _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          val _tmpBaseSequence: Int
          // The stored Long is narrowed to Int; a stored value outside the Int range would keep
          // only its low 32 bits.
          _tmpBaseSequence = _stmt.getLong(_columnIndexOfBaseSequence).toInt()
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          // Nullable columns are tested with isNull before getText, so SQL NULL comes back as
          // Kotlin null instead of being read as text.
          val _tmpLiveSessionId: String?
          if (_stmt.isNull(_columnIndexOfLiveSessionId)) {
            _tmpLiveSessionId = null
          } else {
            _tmpLiveSessionId = _stmt.getText(_columnIndexOfLiveSessionId)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastFailure: String?
          if (_stmt.isNull(_columnIndexOfLastFailure)) {
            _tmpLastFailure = null
          } else {
            _tmpLastFailure = _stmt.getText(_columnIndexOfLastFailure)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRoomId: String?
          if (_stmt.isNull(_columnIndexOfRoomId)) {
            _tmpRoomId = null
          } else {
            _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          }
          // Named arguments tie each value to its constructor parameter, so here the order of the
          // values does not matter.
          _result = PendingRevisionEntity(
            pendingId = _tmpPendingId,
            noteId = _tmpNoteId,
            baseSequence = _tmpBaseSequence,
            payload = _tmpPayload,
            liveSessionId = _tmpLiveSessionId,
            state = _tmpState,
            attempts = _tmpAttempts,
            lastFailure = _tmpLastFailure,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            roomId = _tmpRoomId,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or the
        // row mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the query on collection and again whenever pending_revisions is
   * written, emitting the whole list for this note each time.
   */
  public override fun observeForNote(noteId: String): Flow<List<PendingRevisionEntity>> {
    // rowid breaks ties in createdAt; for example, two rows both created at 1000 come out with the
    // lower rowid first.
    val _sql: String = "SELECT * FROM pending_revisions WHERE noteId = ? ORDER BY createdAt, rowid"
    // Invalidation is per table, not per note, so a write to another note's rows also re-runs this
    // query and emits a list that may be unchanged.
    return createFlow(__db, false, arrayOf("pending_revisions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, noteId)
        val _columnIndexOfPendingId: Int = getColumnIndexOrThrow(_stmt, "pendingId")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfBaseSequence: Int = getColumnIndexOrThrow(_stmt, "baseSequence")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfLiveSessionId: Int = getColumnIndexOrThrow(_stmt, "liveSessionId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastFailure: Int = getColumnIndexOrThrow(_stmt, "lastFailure")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "roomId")
        // When no row matches, an empty list is emitted rather than null.
        val _result: MutableList<PendingRevisionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingRevisionEntity
          val _tmpPendingId: String
          _tmpPendingId = _stmt.getText(_columnIndexOfPendingId)
          val _tmpNoteId: String
          _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          val _tmpBaseSequence: Int
          _tmpBaseSequence = _stmt.getLong(_columnIndexOfBaseSequence).toInt()
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpLiveSessionId: String?
          if (_stmt.isNull(_columnIndexOfLiveSessionId)) {
            _tmpLiveSessionId = null
          } else {
            _tmpLiveSessionId = _stmt.getText(_columnIndexOfLiveSessionId)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastFailure: String?
          if (_stmt.isNull(_columnIndexOfLastFailure)) {
            _tmpLastFailure = null
          } else {
            _tmpLastFailure = _stmt.getText(_columnIndexOfLastFailure)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRoomId: String?
          if (_stmt.isNull(_columnIndexOfRoomId)) {
            _tmpRoomId = null
          } else {
            _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          }
          // Positional arguments, unlike the named ones in find; they must follow the
          // constructor's parameter order, or two values of the same type could be swapped without
          // a compile error.
          _item = PendingRevisionEntity(_tmpPendingId,_tmpNoteId,_tmpBaseSequence,_tmpPayload,_tmpLiveSessionId,_tmpState,_tmpAttempts,_tmpLastFailure,_tmpCreatedAt,_tmpUpdatedAt,_tmpRoomId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping and ordering as observeForNote but with no filter, so each emission holds every
   * pending row in the table.
   */
  public override fun observeAll(): Flow<List<PendingRevisionEntity>> {
    val _sql: String = "SELECT * FROM pending_revisions ORDER BY createdAt, rowid"
    return createFlow(__db, false, arrayOf("pending_revisions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPendingId: Int = getColumnIndexOrThrow(_stmt, "pendingId")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfBaseSequence: Int = getColumnIndexOrThrow(_stmt, "baseSequence")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfLiveSessionId: Int = getColumnIndexOrThrow(_stmt, "liveSessionId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastFailure: Int = getColumnIndexOrThrow(_stmt, "lastFailure")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "roomId")
        val _result: MutableList<PendingRevisionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingRevisionEntity
          val _tmpPendingId: String
          _tmpPendingId = _stmt.getText(_columnIndexOfPendingId)
          val _tmpNoteId: String
          _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          val _tmpBaseSequence: Int
          _tmpBaseSequence = _stmt.getLong(_columnIndexOfBaseSequence).toInt()
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpLiveSessionId: String?
          if (_stmt.isNull(_columnIndexOfLiveSessionId)) {
            _tmpLiveSessionId = null
          } else {
            _tmpLiveSessionId = _stmt.getText(_columnIndexOfLiveSessionId)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastFailure: String?
          if (_stmt.isNull(_columnIndexOfLastFailure)) {
            _tmpLastFailure = null
          } else {
            _tmpLastFailure = _stmt.getText(_columnIndexOfLastFailure)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRoomId: String?
          if (_stmt.isNull(_columnIndexOfRoomId)) {
            _tmpRoomId = null
          } else {
            _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          }
          _item = PendingRevisionEntity(_tmpPendingId,_tmpNoteId,_tmpBaseSequence,_tmpPayload,_tmpLiveSessionId,_tmpState,_tmpAttempts,_tmpLastFailure,_tmpCreatedAt,_tmpUpdatedAt,_tmpRoomId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects every row, with no condition on state or attempts, in createdAt then rowid order; any
   * choice of what to send is left to the caller. Unlike observeAll, it is a one-shot snapshot
   * taken on a read-only connection.
   */
  public override suspend fun sendable(): List<PendingRevisionEntity> {
    val _sql: String = "SELECT * FROM pending_revisions ORDER BY createdAt, rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPendingId: Int = getColumnIndexOrThrow(_stmt, "pendingId")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfBaseSequence: Int = getColumnIndexOrThrow(_stmt, "baseSequence")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfLiveSessionId: Int = getColumnIndexOrThrow(_stmt, "liveSessionId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastFailure: Int = getColumnIndexOrThrow(_stmt, "lastFailure")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "roomId")
        val _result: MutableList<PendingRevisionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingRevisionEntity
          val _tmpPendingId: String
          _tmpPendingId = _stmt.getText(_columnIndexOfPendingId)
          val _tmpNoteId: String
          _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          val _tmpBaseSequence: Int
          _tmpBaseSequence = _stmt.getLong(_columnIndexOfBaseSequence).toInt()
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpLiveSessionId: String?
          if (_stmt.isNull(_columnIndexOfLiveSessionId)) {
            _tmpLiveSessionId = null
          } else {
            _tmpLiveSessionId = _stmt.getText(_columnIndexOfLiveSessionId)
          }
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpLastFailure: String?
          if (_stmt.isNull(_columnIndexOfLastFailure)) {
            _tmpLastFailure = null
          } else {
            _tmpLastFailure = _stmt.getText(_columnIndexOfLastFailure)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpRoomId: String?
          if (_stmt.isNull(_columnIndexOfRoomId)) {
            _tmpRoomId = null
          } else {
            _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          }
          _item = PendingRevisionEntity(_tmpPendingId,_tmpNoteId,_tmpBaseSequence,_tmpPayload,_tmpLiveSessionId,_tmpState,_tmpAttempts,_tmpLastFailure,_tmpCreatedAt,_tmpUpdatedAt,_tmpRoomId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs as a write in a transaction; if no row has this pendingId, the step changes nothing and
   * no error is raised.
   */
  public override suspend fun delete(pendingId: String) {
    // Matching by pendingId removes at most the one row with that id.
    val _sql: String = "DELETE FROM pending_revisions WHERE pendingId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, pendingId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every pending row for the note in one statement; it also runs in a transaction, so
   * observers see the rows vanish together.
   */
  public override suspend fun deleteForNote(noteId: String) {
    val _sql: String = "DELETE FROM pending_revisions WHERE noteId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, noteId)
        // The step result is not checked, so a note with no pending rows is a silent no-op.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Holds the hook Room uses to discover type converters for this DAO.
   */
  public companion object {
    /**
     * Empty because every mapped column is bound and read as a plain String, Int or Long, so no
     * type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
