/*
 * Stores and reads cached conversation rows in the SQLite table cached_conversations through a
 * RoomDatabase. Writes of whole entities go through one shared upsert adapter: it tries an INSERT
 * of all thirteen columns and falls back to an UPDATE keyed by conversationId. The read paths
 * (find, all, observeAll) each resolve column positions by name, then copy every column into a
 * CachedConversationEntity in the constructor's order. Nullable columns map to SQL NULL, and the
 * inaccessible flag is stored as 1 or 0. Single-statement writes run in a write transaction, and
 * replaceAll wraps the interface's own body in one transaction.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.pritanix.data.local.entity.CachedConversationEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Silences compiler warnings about casts, projections and removed APIs across the whole class.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class ConversationCacheDao_Impl(
  __db: RoomDatabase,
) : ConversationCacheDao {
  /**
   * Database handle that each method passes to performSuspending or createFlow to borrow a
   * connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by upsert and upsertAll, so both write paths bind columns the
   * same way.
   */
  private val __upsertAdapterOfCachedConversationEntity: EntityUpsertAdapter<CachedConversationEntity>
  init {
    this.__db = __db
    // Pairs an insert adapter with an update adapter; when the insert fails on a unique-key
    // conflict, Room runs the update for that entity instead.
    this.__upsertAdapterOfCachedConversationEntity = EntityUpsertAdapter<CachedConversationEntity>(object : EntityInsertAdapter<CachedConversationEntity>() {
      // Column order here fixes the bind positions 1 to 13 used below; adding or reordering a
      // column means changing the list, the placeholders and every bind index together.
      protected override fun createQuery(): String = "INSERT INTO `cached_conversations` (`conversationId`,`type`,`createdAt`,`updatedAt`,`membersJson`,`cachedAt`,`name`,`ownerUserId`,`membershipVersion`,`inaccessible`,`latestNoteId`,`latestRevisionId`,`latestNoteAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds one entity onto the prepared INSERT; non-null fields bind directly, and each
      // nullable field binds NULL when it is absent.
      protected override fun bind(statement: SQLiteStatement, entity: CachedConversationEntity) {
        statement.bindText(1, entity.conversationId)
        statement.bindText(2, entity.type)
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.updatedAt)
        statement.bindText(5, entity.membersJson)
        statement.bindLong(6, entity.cachedAt)
        // Nullable fields are copied to a local first so the null check and the bind see the same
        // value.
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpName)
        }
        val _tmpOwnerUserId: String? = entity.ownerUserId
        if (_tmpOwnerUserId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpOwnerUserId)
        }
        // SQLite has only a 64-bit integer type, so the Int version is widened to Long for
        // binding.
        statement.bindLong(9, entity.membershipVersion.toLong())
        // The Boolean is stored as an integer: true becomes 1 and false becomes 0, and the read
        // paths turn it back with a nonzero test.
        val _tmp: Int = if (entity.inaccessible) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpLatestNoteId: String? = entity.latestNoteId
        if (_tmpLatestNoteId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLatestNoteId)
        }
        val _tmpLatestRevisionId: String? = entity.latestRevisionId
        if (_tmpLatestRevisionId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLatestRevisionId)
        }
        val _tmpLatestNoteAt: Long? = entity.latestNoteAt
        if (_tmpLatestNoteAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLatestNoteAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<CachedConversationEntity>() {
      // Overwrites every column of the row whose conversationId matches the fourteenth
      // placeholder; the conversationId column is also set, to the same value.
      protected override fun createQuery(): String = "UPDATE `cached_conversations` SET `conversationId` = ?,`type` = ?,`createdAt` = ?,`updatedAt` = ?,`membersJson` = ?,`cachedAt` = ?,`name` = ?,`ownerUserId` = ?,`membershipVersion` = ?,`inaccessible` = ?,`latestNoteId` = ?,`latestRevisionId` = ?,`latestNoteAt` = ? WHERE `conversationId` = ?"

      // Binds positions 1 to 13 exactly as the insert does, so a conflict fallback writes
      // identical data, and then adds the key for the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: CachedConversationEntity) {
        statement.bindText(1, entity.conversationId)
        statement.bindText(2, entity.type)
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.updatedAt)
        statement.bindText(5, entity.membersJson)
        statement.bindLong(6, entity.cachedAt)
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpName)
        }
        val _tmpOwnerUserId: String? = entity.ownerUserId
        if (_tmpOwnerUserId == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpOwnerUserId)
        }
        statement.bindLong(9, entity.membershipVersion.toLong())
        val _tmp: Int = if (entity.inaccessible) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpLatestNoteId: String? = entity.latestNoteId
        if (_tmpLatestNoteId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpLatestNoteId)
        }
        val _tmpLatestRevisionId: String? = entity.latestRevisionId
        if (_tmpLatestRevisionId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpLatestRevisionId)
        }
        val _tmpLatestNoteAt: Long? = entity.latestNoteAt
        if (_tmpLatestNoteAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLatestNoteAt)
        }
        // The fourteenth parameter selects the row to update. For example, upserting an entity
        // with conversationId "c1" that already exists fails the insert, then updates the row
        // where conversationId is "c1", replacing all its columns, cachedAt included.
        statement.bindText(14, entity.conversationId)
      }
    })
  }

  /**
   * Runs the interface's own replaceAll body inside one transaction, so the steps it takes commit
   * together or roll back together if any of them throws.
   */
  public override suspend fun replaceAll(conversations: List<CachedConversationEntity>): Unit = performInTransactionSuspending(__db) {
    super@ConversationCacheDao_Impl.replaceAll(conversations)
  }

  /**
   * Opens a writable connection inside a transaction, then upserts each entity in list order
   * through the shared adapter; an empty list writes nothing.
   */
  public override suspend fun upsertAll(conversations: List<CachedConversationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCachedConversationEntity.upsert(_connection, conversations)
  }

  /**
   * Single-entity form of upsertAll, using the same adapter and transaction settings.
   */
  public override suspend fun upsert(conversation: CachedConversationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCachedConversationEntity.upsert(_connection, conversation)
  }

  /**
   * Returns the row with this conversationId, or null when there is none. It runs as a read-only
   * call with no transaction.
   */
  public override suspend fun find(conversationId: String): CachedConversationEntity? {
    val _sql: String = "SELECT * FROM cached_conversations WHERE conversationId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Only one placeholder exists, so the index stays at 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        // Positions come from the SELECT * result by name, so the mapping does not depend on the
        // table's column order; a missing column throws here, before any row is read.
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfMembersJson: Int = getColumnIndexOrThrow(_stmt, "membersJson")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfMembershipVersion: Int = getColumnIndexOrThrow(_stmt, "membershipVersion")
        val _columnIndexOfInaccessible: Int = getColumnIndexOrThrow(_stmt, "inaccessible")
        val _columnIndexOfLatestNoteId: Int = getColumnIndexOrThrow(_stmt, "latestNoteId")
        val _columnIndexOfLatestRevisionId: Int = getColumnIndexOrThrow(_stmt, "latestRevisionId")
        val _columnIndexOfLatestNoteAt: Int = getColumnIndexOrThrow(_stmt, "latestNoteAt")
        // Only the first row is stepped to, so at most one entity comes back even if more rows
        // matched.
        val _result: CachedConversationEntity?
        if (_stmt.step()) {
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpMembersJson: String
          _tmpMembersJson = _stmt.getText(_columnIndexOfMembersJson)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpMembershipVersion: Int
          // Read back as Long and narrowed to Int, matching the Int that the adapters widened on
          // write.
          _tmpMembershipVersion = _stmt.getLong(_columnIndexOfMembershipVersion).toInt()
          val _tmpInaccessible: Boolean
          val _tmp: Int
          // Any nonzero value reads as true, so 1 gives true, 0 gives false and a stray 2 would
          // also give true.
          _tmp = _stmt.getLong(_columnIndexOfInaccessible).toInt()
          _tmpInaccessible = _tmp != 0
          val _tmpLatestNoteId: String?
          if (_stmt.isNull(_columnIndexOfLatestNoteId)) {
            _tmpLatestNoteId = null
          } else {
            _tmpLatestNoteId = _stmt.getText(_columnIndexOfLatestNoteId)
          }
          val _tmpLatestRevisionId: String?
          if (_stmt.isNull(_columnIndexOfLatestRevisionId)) {
            _tmpLatestRevisionId = null
          } else {
            _tmpLatestRevisionId = _stmt.getText(_columnIndexOfLatestRevisionId)
          }
          val _tmpLatestNoteAt: Long?
          if (_stmt.isNull(_columnIndexOfLatestNoteAt)) {
            _tmpLatestNoteAt = null
          } else {
            _tmpLatestNoteAt = _stmt.getLong(_columnIndexOfLatestNoteAt)
          }
          // Arguments are positional and must follow CachedConversationEntity's constructor order,
          // which matches the INSERT column list.
          _result = CachedConversationEntity(_tmpConversationId,_tmpType,_tmpCreatedAt,_tmpUpdatedAt,_tmpMembersJson,_tmpCachedAt,_tmpName,_tmpOwnerUserId,_tmpMembershipVersion,_tmpInaccessible,_tmpLatestNoteId,_tmpLatestRevisionId,_tmpLatestNoteAt)
        } else {
          // An empty result set yields null rather than an exception, so callers can treat a
          // missing cache entry as absent.
          _result = null
        }
        // Leaves only the lambda; the finally block below still runs before the value reaches the
        // caller.
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when binding, column lookup or reading
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every cached conversation as a one-off snapshot, newest updatedAt first; an empty
   * table gives an empty list.
   */
  public override suspend fun all(): List<CachedConversationEntity> {
    // Same query as observeAll, so the snapshot and the stream list rows in the same order; rows
    // with equal updatedAt have no set order between them.
    val _sql: String = "SELECT * FROM cached_conversations ORDER BY updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfMembersJson: Int = getColumnIndexOrThrow(_stmt, "membersJson")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfMembershipVersion: Int = getColumnIndexOrThrow(_stmt, "membershipVersion")
        val _columnIndexOfInaccessible: Int = getColumnIndexOrThrow(_stmt, "inaccessible")
        val _columnIndexOfLatestNoteId: Int = getColumnIndexOrThrow(_stmt, "latestNoteId")
        val _columnIndexOfLatestRevisionId: Int = getColumnIndexOrThrow(_stmt, "latestRevisionId")
        val _columnIndexOfLatestNoteAt: Int = getColumnIndexOrThrow(_stmt, "latestNoteAt")
        // Filled one entity per stepped row; the loop ends when step returns false after the last
        // row.
        val _result: MutableList<CachedConversationEntity> = mutableListOf()
        // Each pass maps the current row with the same column handling as find.
        while (_stmt.step()) {
          val _item: CachedConversationEntity
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpMembersJson: String
          _tmpMembersJson = _stmt.getText(_columnIndexOfMembersJson)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpMembershipVersion: Int
          _tmpMembershipVersion = _stmt.getLong(_columnIndexOfMembershipVersion).toInt()
          val _tmpInaccessible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInaccessible).toInt()
          _tmpInaccessible = _tmp != 0
          val _tmpLatestNoteId: String?
          if (_stmt.isNull(_columnIndexOfLatestNoteId)) {
            _tmpLatestNoteId = null
          } else {
            _tmpLatestNoteId = _stmt.getText(_columnIndexOfLatestNoteId)
          }
          val _tmpLatestRevisionId: String?
          if (_stmt.isNull(_columnIndexOfLatestRevisionId)) {
            _tmpLatestRevisionId = null
          } else {
            _tmpLatestRevisionId = _stmt.getText(_columnIndexOfLatestRevisionId)
          }
          val _tmpLatestNoteAt: Long?
          if (_stmt.isNull(_columnIndexOfLatestNoteAt)) {
            _tmpLatestNoteAt = null
          } else {
            _tmpLatestNoteAt = _stmt.getLong(_columnIndexOfLatestNoteAt)
          }
          _item = CachedConversationEntity(_tmpConversationId,_tmpType,_tmpCreatedAt,_tmpUpdatedAt,_tmpMembersJson,_tmpCachedAt,_tmpName,_tmpOwnerUserId,_tmpMembershipVersion,_tmpInaccessible,_tmpLatestNoteId,_tmpLatestRevisionId,_tmpLatestNoteAt)
          _result.add(_item)
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the query when collected and again each time Room reports a change to
   * cached_conversations, emitting the whole sorted list every time.
   */
  public override fun observeAll(): Flow<List<CachedConversationEntity>> {
    val _sql: String = "SELECT * FROM cached_conversations ORDER BY updatedAt DESC"
    // The table array decides which writes trigger a re-query; upserts, deletes, clear and
    // markInaccessible all touch this table, so each one causes a fresh emission.
    return createFlow(__db, false, arrayOf("cached_conversations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfConversationId: Int = getColumnIndexOrThrow(_stmt, "conversationId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfMembersJson: Int = getColumnIndexOrThrow(_stmt, "membersJson")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfMembershipVersion: Int = getColumnIndexOrThrow(_stmt, "membershipVersion")
        val _columnIndexOfInaccessible: Int = getColumnIndexOrThrow(_stmt, "inaccessible")
        val _columnIndexOfLatestNoteId: Int = getColumnIndexOrThrow(_stmt, "latestNoteId")
        val _columnIndexOfLatestRevisionId: Int = getColumnIndexOrThrow(_stmt, "latestRevisionId")
        val _columnIndexOfLatestNoteAt: Int = getColumnIndexOrThrow(_stmt, "latestNoteAt")
        // A new list is built on every re-run, so each emission is a separate snapshot.
        val _result: MutableList<CachedConversationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedConversationEntity
          val _tmpConversationId: String
          _tmpConversationId = _stmt.getText(_columnIndexOfConversationId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpMembersJson: String
          _tmpMembersJson = _stmt.getText(_columnIndexOfMembersJson)
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpOwnerUserId: String?
          if (_stmt.isNull(_columnIndexOfOwnerUserId)) {
            _tmpOwnerUserId = null
          } else {
            _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          }
          val _tmpMembershipVersion: Int
          _tmpMembershipVersion = _stmt.getLong(_columnIndexOfMembershipVersion).toInt()
          val _tmpInaccessible: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInaccessible).toInt()
          _tmpInaccessible = _tmp != 0
          val _tmpLatestNoteId: String?
          if (_stmt.isNull(_columnIndexOfLatestNoteId)) {
            _tmpLatestNoteId = null
          } else {
            _tmpLatestNoteId = _stmt.getText(_columnIndexOfLatestNoteId)
          }
          val _tmpLatestRevisionId: String?
          if (_stmt.isNull(_columnIndexOfLatestRevisionId)) {
            _tmpLatestRevisionId = null
          } else {
            _tmpLatestRevisionId = _stmt.getText(_columnIndexOfLatestRevisionId)
          }
          val _tmpLatestNoteAt: Long?
          if (_stmt.isNull(_columnIndexOfLatestNoteAt)) {
            _tmpLatestNoteAt = null
          } else {
            _tmpLatestNoteAt = _stmt.getLong(_columnIndexOfLatestNoteAt)
          }
          _item = CachedConversationEntity(_tmpConversationId,_tmpType,_tmpCreatedAt,_tmpUpdatedAt,_tmpMembersJson,_tmpCachedAt,_tmpName,_tmpOwnerUserId,_tmpMembershipVersion,_tmpInaccessible,_tmpLatestNoteId,_tmpLatestRevisionId,_tmpLatestNoteAt)
          _result.add(_item)
        }
        // Each emitted value is the list from one complete run of the query.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether a row with this conversationId is cached, without reading its columns.
   */
  public override suspend fun exists(conversationId: String): Boolean {
    // SELECT EXISTS always yields a single row holding 1 or 0, which the code reads from column 0.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM cached_conversations WHERE conversationId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // A result of 1 becomes true and 0 becomes false.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // Handles the case where no row comes back at all; that case also answers false.
          _result = false
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every cached conversation in a write transaction; any observeAll collectors then
   * receive an empty list.
   */
  public override suspend fun clear() {
    val _sql: String = "DELETE FROM cached_conversations"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One step runs the DELETE, since it returns no rows to iterate.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this conversationId; an id that is not cached matches nothing and raises
   * no error.
   */
  public override suspend fun delete(conversationId: String) {
    val _sql: String = "DELETE FROM cached_conversations WHERE conversationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, conversationId)
        // Stepping once runs the delete; the number of affected rows is not checked.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets only the inaccessible flag on one conversation and leaves its other columns as they are;
   * an unknown id updates nothing.
   */
  public override suspend fun markInaccessible(conversationId: String) {
    // Writes the literal 1, the same encoding the adapters use for true, so later reads return
    // inaccessible as true.
    val _sql: String = "UPDATE cached_conversations SET inaccessible = 1 WHERE conversationId = ?"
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
   * Exposes the type converters the DAO needs.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to text, integer or NULL without a
     * custom converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
