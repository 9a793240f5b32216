/*
 * Implements NoteCacheDao on a Room database with hand-written SQL over three tables: cached_notes
 * holds notes, cached_revisions holds their revisions, and hidden_notes holds hide markers. Writes
 * run through performSuspending on a write connection inside a transaction. Reads use a read-only
 * connection with no transaction. Every prepared statement is closed before its block returns.
 * Upserts go through EntityUpsertAdapter fields built once in init, while deletes and queries bind
 * their arguments by position. Revision deletes keyed by conversation find notes through
 * cached_notes, so they must run before the matching note deletes. deleteConversation and
 * replaceNotesIn run the interface's own bodies inside one transaction.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import app.pritanix.data.local.entity.CachedNoteEntity
import app.pritanix.data.local.entity.CachedRevisionEntity
import app.pritanix.data.local.entity.HiddenNoteEntity
import kotlin.reflect.KClass

/**
 * LocalVariableName silences naming warnings for the underscore-prefixed locals used throughout.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class NoteCacheDao_Impl(
  __db: RoomDatabase,
) : NoteCacheDao {
  /**
   * Every method gets its connections from this database, so all reads and writes share its
   * connection pool and transaction rules.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an insert adapter with an update adapter: a row is inserted, and on a primary-key or
   * unique conflict the existing row is updated in place instead.
   */
  private val __upsertAdapterOfCachedNoteEntity: EntityUpsertAdapter<CachedNoteEntity>

  private val __upsertAdapterOfCachedRevisionEntity: EntityUpsertAdapter<CachedRevisionEntity>

  private val __upsertAdapterOfHiddenNoteEntity: EntityUpsertAdapter<HiddenNoteEntity>

  /**
   * The adapters are built once per DAO instance and reused by every upsert call.
   */
  init {
    this.__db = __db
    this.__upsertAdapterOfCachedNoteEntity = EntityUpsertAdapter<CachedNoteEntity>(CachedNoteInsertAdapter(), CachedNoteDeleteOrUpdateAdapter())
    this.__upsertAdapterOfCachedRevisionEntity = EntityUpsertAdapter<CachedRevisionEntity>(CachedRevisionInsertAdapter(), CachedRevisionDeleteOrUpdateAdapter())
    this.__upsertAdapterOfHiddenNoteEntity = EntityUpsertAdapter<HiddenNoteEntity>(HiddenNoteInsertAdapter(), HiddenNoteDeleteOrUpdateAdapter())
  }

  /**
   * Inserts the note or updates the existing row with the same key, inside a write transaction.
   */
  public override suspend fun upsertNote(note: CachedNoteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCachedNoteEntity.upsert(_connection, note)
  }

  /**
   * The whole list is upserted in one transaction, so a failure on any element rolls back the
   * earlier ones too; an empty list writes nothing.
   */
  public override suspend fun upsertRevisions(revisions: List<CachedRevisionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCachedRevisionEntity.upsert(_connection, revisions)
  }

  /**
   * Adds a hide marker. The cached_notes row stays, so findNote and notes skip this noteId while
   * allNotes and revisions still return it. Hiding the same note twice updates the existing
   * marker.
   */
  public override suspend fun hideNote(note: HiddenNoteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfHiddenNoteEntity.upsert(_connection, note)
  }

  /**
   * Removes only the note row; its revisions and any hide marker stay until deleteRevisions and
   * unhideNote are called. An unknown id deletes nothing and raises no error.
   */
  public override suspend fun deleteNote(noteId: String) {
    val _sql: String = "DELETE FROM cached_notes WHERE noteId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, noteId)
        // A single step executes the whole DELETE, since it returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every cached revision of one note and leaves the note row itself in place.
   */
  public override suspend fun deleteRevisions(noteId: String) {
    val _sql: String = "DELETE FROM cached_revisions WHERE noteId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, noteId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one revision by its id; the note's other revisions are untouched.
   */
  public override suspend fun deleteRevision(revisionId: String) {
    val _sql: String = "DELETE FROM cached_revisions WHERE revisionId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, revisionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps only the listed revisions of a note. With keep = ["r1","r2"] the SQL becomes "DELETE
   * FROM cached_revisions WHERE noteId = ? AND revisionId NOT IN (?,?)", with noteId in slot 1,
   * "r1" in slot 2 and "r2" in slot 3. With an empty keep SQLite treats NOT IN () as true, so
   * every revision of the note is deleted.
   */
  public override suspend fun deleteRevisionsExcept(noteId: String, keep: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM cached_revisions WHERE noteId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND revisionId NOT IN (")
    val _inputSize: Int = keep.size
    // Appends one "?" per keep entry, separated by commas, so the placeholder count always matches
    // the binds made below.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // use closes the statement whether step succeeds or throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, noteId)
      // Slot 1 holds noteId, so the keep values start at slot 2 and go up by one each. Duplicate
      // entries only add redundant placeholders.
      _argIndex = 2
      for (_item: String in keep) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Returns the note only if it is not hidden. A missing id and a hidden id both give null.
   */
  public override suspend fun findNote(noteId: String): CachedNoteEntity? {
    val _sql: String = "SELECT * FROM cached_notes WHERE noteId = ? AND noteId NOT IN (SELECT noteId FROM hidden_notes)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, noteId)
        // Columns are looked up by name, so column order in the table does not matter; a missing
        // column throws before any row is read.
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfCreatorUserId: Int = getColumnIndexOrThrow(_stmt, "creatorUserId")
        val _columnIndexOfBackgroundMediaId: Int = getColumnIndexOrThrow(_stmt, "backgroundMediaId")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfCurrentRevisionId: Int = getColumnIndexOrThrow(_stmt, "currentRevisionId")
        val _columnIndexOfCurrentSequence: Int = getColumnIndexOrThrow(_stmt, "currentSequence")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: CachedNoteEntity?
        if (_stmt.step()) {
          val _tmpNoteId: String
          _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpCreatorUserId: String
          _tmpCreatorUserId = _stmt.getText(_columnIndexOfCreatorUserId)
          val _tmpBackgroundMediaId: String?
          if (_stmt.isNull(_columnIndexOfBackgroundMediaId)) {
            _tmpBackgroundMediaId = null
          } else {
            _tmpBackgroundMediaId = _stmt.getText(_columnIndexOfBackgroundMediaId)
          }
          val _tmpBackgroundColor: Int?
          if (_stmt.isNull(_columnIndexOfBackgroundColor)) {
            _tmpBackgroundColor = null
          } else {
            // The integer is read as a Long and narrowed with toInt, which keeps only its low 32
            // bits.
            _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor).toInt()
          }
          val _tmpCurrentRevisionId: String?
          if (_stmt.isNull(_columnIndexOfCurrentRevisionId)) {
            _tmpCurrentRevisionId = null
          } else {
            _tmpCurrentRevisionId = _stmt.getText(_columnIndexOfCurrentRevisionId)
          }
          val _tmpCurrentSequence: Int
          // currentSequence is narrowed from Long to Int the same way.
          _tmpCurrentSequence = _stmt.getLong(_columnIndexOfCurrentSequence).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _result = CachedNoteEntity(_tmpNoteId,_tmpConversationId,_tmpCreatorUserId,_tmpBackgroundMediaId,_tmpBackgroundColor,_tmpCurrentRevisionId,_tmpCurrentSequence,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpCachedAt)
        } else {
          _result = null
        }
        // The value of the try block becomes the lambda's result; finally still closes the
        // statement afterwards.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the visible notes of one conversation, most recently updated first. Rows with equal
   * updatedAt come back in no fixed order.
   */
  public override suspend fun notes(conversationId: String): List<CachedNoteEntity> {
    val _sql: String = "SELECT * FROM cached_notes WHERE conversationId = ? AND noteId NOT IN (SELECT noteId FROM hidden_notes) ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfCreatorUserId: Int = getColumnIndexOrThrow(_stmt, "creatorUserId")
        val _columnIndexOfBackgroundMediaId: Int = getColumnIndexOrThrow(_stmt, "backgroundMediaId")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfCurrentRevisionId: Int = getColumnIndexOrThrow(_stmt, "currentRevisionId")
        val _columnIndexOfCurrentSequence: Int = getColumnIndexOrThrow(_stmt, "currentSequence")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // Starts empty, so a conversation with no visible notes gives an empty list, not null.
        val _result: MutableList<CachedNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedNoteEntity
          val _tmpNoteId: String
          _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpCreatorUserId: String
          _tmpCreatorUserId = _stmt.getText(_columnIndexOfCreatorUserId)
          val _tmpBackgroundMediaId: String?
          if (_stmt.isNull(_columnIndexOfBackgroundMediaId)) {
            _tmpBackgroundMediaId = null
          } else {
            _tmpBackgroundMediaId = _stmt.getText(_columnIndexOfBackgroundMediaId)
          }
          val _tmpBackgroundColor: Int?
          if (_stmt.isNull(_columnIndexOfBackgroundColor)) {
            _tmpBackgroundColor = null
          } else {
            _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor).toInt()
          }
          val _tmpCurrentRevisionId: String?
          if (_stmt.isNull(_columnIndexOfCurrentRevisionId)) {
            _tmpCurrentRevisionId = null
          } else {
            _tmpCurrentRevisionId = _stmt.getText(_columnIndexOfCurrentRevisionId)
          }
          val _tmpCurrentSequence: Int
          _tmpCurrentSequence = _stmt.getLong(_columnIndexOfCurrentSequence).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = CachedNoteEntity(_tmpNoteId,_tmpConversationId,_tmpCreatorUserId,_tmpBackgroundMediaId,_tmpBackgroundColor,_tmpCurrentRevisionId,_tmpCurrentSequence,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every cached note, hidden ones included, in no particular order.
   */
  public override suspend fun allNotes(): List<CachedNoteEntity> {
    val _sql: String = "SELECT * FROM cached_notes"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfCreatorUserId: Int = getColumnIndexOrThrow(_stmt, "creatorUserId")
        val _columnIndexOfBackgroundMediaId: Int = getColumnIndexOrThrow(_stmt, "backgroundMediaId")
        val _columnIndexOfBackgroundColor: Int = getColumnIndexOrThrow(_stmt, "backgroundColor")
        val _columnIndexOfCurrentRevisionId: Int = getColumnIndexOrThrow(_stmt, "currentRevisionId")
        val _columnIndexOfCurrentSequence: Int = getColumnIndexOrThrow(_stmt, "currentSequence")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _result: MutableList<CachedNoteEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedNoteEntity
          val _tmpNoteId: String
          _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpCreatorUserId: String
          _tmpCreatorUserId = _stmt.getText(_columnIndexOfCreatorUserId)
          val _tmpBackgroundMediaId: String?
          if (_stmt.isNull(_columnIndexOfBackgroundMediaId)) {
            _tmpBackgroundMediaId = null
          } else {
            _tmpBackgroundMediaId = _stmt.getText(_columnIndexOfBackgroundMediaId)
          }
          val _tmpBackgroundColor: Int?
          if (_stmt.isNull(_columnIndexOfBackgroundColor)) {
            _tmpBackgroundColor = null
          } else {
            _tmpBackgroundColor = _stmt.getLong(_columnIndexOfBackgroundColor).toInt()
          }
          val _tmpCurrentRevisionId: String?
          if (_stmt.isNull(_columnIndexOfCurrentRevisionId)) {
            _tmpCurrentRevisionId = null
          } else {
            _tmpCurrentRevisionId = _stmt.getText(_columnIndexOfCurrentRevisionId)
          }
          val _tmpCurrentSequence: Int
          _tmpCurrentSequence = _stmt.getLong(_columnIndexOfCurrentSequence).toInt()
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          _item = CachedNoteEntity(_tmpNoteId,_tmpConversationId,_tmpCreatorUserId,_tmpBackgroundMediaId,_tmpBackgroundColor,_tmpCurrentRevisionId,_tmpCurrentSequence,_tmpCreatedAtEpochMs,_tmpUpdatedAtEpochMs,_tmpCachedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a note's revisions by ascending sequence. Hide markers are not checked, so a hidden
   * note's revisions still come back.
   */
  public override suspend fun revisions(noteId: String): List<CachedRevisionEntity> {
    val _sql: String = "SELECT * FROM cached_revisions WHERE noteId = ? ORDER BY sequence ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, noteId)
        val _columnIndexOfRevisionId: Int = getColumnIndexOrThrow(_stmt, "revisionId")
        val _columnIndexOfNoteId: Int = getColumnIndexOrThrow(_stmt, "noteId")
        val _columnIndexOfSequence: Int = getColumnIndexOrThrow(_stmt, "sequence")
        val _columnIndexOfBaseSequence: Int = getColumnIndexOrThrow(_stmt, "baseSequence")
        val _columnIndexOfAuthorUserId: Int = getColumnIndexOrThrow(_stmt, "authorUserId")
        val _columnIndexOfAuthorDeviceId: Int = getColumnIndexOrThrow(_stmt, "authorDeviceId")
        val _columnIndexOfLiveSessionId: Int = getColumnIndexOrThrow(_stmt, "liveSessionId")
        val _columnIndexOfContentHash: Int = getColumnIndexOrThrow(_stmt, "contentHash")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        // roomId may be NULL and maps to a null property.
        val _columnIndexOfRoomId: Int = getColumnIndexOrThrow(_stmt, "roomId")
        val _result: MutableList<CachedRevisionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedRevisionEntity
          val _tmpRevisionId: String
          _tmpRevisionId = _stmt.getText(_columnIndexOfRevisionId)
          val _tmpNoteId: String
          _tmpNoteId = _stmt.getText(_columnIndexOfNoteId)
          val _tmpSequence: Int
          // sequence and baseSequence are both narrowed from Long to Int.
          _tmpSequence = _stmt.getLong(_columnIndexOfSequence).toInt()
          val _tmpBaseSequence: Int
          _tmpBaseSequence = _stmt.getLong(_columnIndexOfBaseSequence).toInt()
          val _tmpAuthorUserId: String
          _tmpAuthorUserId = _stmt.getText(_columnIndexOfAuthorUserId)
          val _tmpAuthorDeviceId: String
          _tmpAuthorDeviceId = _stmt.getText(_columnIndexOfAuthorDeviceId)
          val _tmpLiveSessionId: String?
          if (_stmt.isNull(_columnIndexOfLiveSessionId)) {
            _tmpLiveSessionId = null
          } else {
            _tmpLiveSessionId = _stmt.getText(_columnIndexOfLiveSessionId)
          }
          val _tmpContentHash: String
          _tmpContentHash = _stmt.getText(_columnIndexOfContentHash)
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          val _tmpRoomId: String?
          if (_stmt.isNull(_columnIndexOfRoomId)) {
            _tmpRoomId = null
          } else {
            _tmpRoomId = _stmt.getText(_columnIndexOfRoomId)
          }
          _item =
              CachedRevisionEntity(_tmpRevisionId,_tmpNoteId,_tmpSequence,_tmpBaseSequence,_tmpAuthorUserId,_tmpAuthorDeviceId,_tmpLiveSessionId,_tmpContentHash,_tmpCreatedAtEpochMs,_tmpCachedAt,_tmpRoomId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the conversation's note rows only. Run deleteRevisionsIn first, or the revision
   * subquery will find no notes to match.
   */
  public override suspend fun deleteNotesIn(conversationId: String) {
    val _sql: String = "DELETE FROM cached_notes WHERE conversationId = ?"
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
   * Finds revisions through the conversation's rows in cached_notes. It therefore removes nothing
   * once those note rows are gone.
   */
  public override suspend fun deleteRevisionsIn(conversationId: String) {
    val _sql: String = "DELETE FROM cached_revisions WHERE noteId IN (SELECT noteId FROM cached_notes WHERE conversationId = ?)"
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
   * Deletes the conversation's notes whose ids are not in keep. For keep = ["n1"] the SQL becomes
   * "DELETE FROM cached_notes WHERE conversationId = ? AND noteId NOT IN (?)". An empty keep
   * removes every note in the conversation. Revisions of deleted notes are left behind, so
   * deleteRevisionsMissingFrom should run first.
   */
  public override suspend fun deleteNotesMissingFrom(conversationId: String, keep: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM cached_notes WHERE conversationId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND noteId NOT IN (")
    val _inputSize: Int = keep.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // conversationId fills slot 1, and the keep ids follow from slot 2 in list order.
      _stmt.bindText(_argIndex, conversationId)
      _argIndex = 2
      for (_item: String in keep) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Deletes revisions of the conversation's notes whose ids are not in keep. It must run while
   * those note rows still exist, because the subquery reads cached_notes.
   */
  public override suspend fun deleteRevisionsMissingFrom(conversationId: String, keep: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM cached_revisions WHERE noteId IN (SELECT noteId FROM cached_notes WHERE conversationId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND noteId NOT IN (")
    val _inputSize: Int = keep.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The first parenthesis closes the NOT IN list and the second closes the subquery. For keep =
    // ["n1","n2"] the result is "... WHERE noteId IN (SELECT noteId FROM cached_notes WHERE
    // conversationId = ? AND noteId NOT IN (?,?))".
    _stringBuilder.append("))")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, conversationId)
      _argIndex = 2
      for (_item: String in keep) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Runs the interface's own body in one transaction, so all the deletes it makes commit together
   * or roll back together.
   */
  public override suspend fun deleteConversation(conversationId: String): Unit = performInTransactionSuspending(__db) {
    super@NoteCacheDao_Impl.deleteConversation(conversationId)
  }

  /**
   * Runs the interface's replacement body in one transaction, so other connections never see the
   * conversation half replaced, and a failure restores the earlier rows.
   */
  public override suspend fun replaceNotesIn(conversationId: String, notes: List<CachedNoteEntity>): Unit = performInTransactionSuspending(__db) {
    super@NoteCacheDao_Impl.replaceNotesIn(conversationId, notes)
  }

  /**
   * Removes the hide marker so findNote and notes return the note again. If the note was never
   * hidden, nothing changes.
   */
  public override suspend fun unhideNote(noteId: String) {
    val _sql: String = "DELETE FROM hidden_notes WHERE noteId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, noteId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports the type converters this DAO relies on.
   */
  public companion object {
    /**
     * The list is empty because every column here maps directly to a String, Int or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
