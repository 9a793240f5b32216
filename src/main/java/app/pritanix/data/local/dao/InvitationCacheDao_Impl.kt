/*
 * Runs each invitation-cache query on the Room database passed to the constructor. Write calls run
 * through performSuspending inside a transaction, and read calls run without one. replaceAll
 * instead wraps the interface's default body in performInTransactionSuspending, so its delete and
 * its upsert commit together. Rows are written through one shared upsert adapter and are read back
 * by mapping columns to CachedInvitationEntity in constructor order.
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
import androidx.sqlite.SQLiteStatement

import app.pritanix.data.local.entity.CachedInvitationEntity

import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class InvitationCacheDao_Impl(
  __db: RoomDatabase,
) : InvitationCacheDao {
  private val __db: RoomDatabase

  /**
   * Built once in init from an insert adapter and an update adapter. The upsert tries the insert
   * first and falls back to the update when the invitationId key already exists.
   */
  private val __upsertAdapterOfCachedInvitationEntity: EntityUpsertAdapter<CachedInvitationEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfCachedInvitationEntity = EntityUpsertAdapter<CachedInvitationEntity>(object : EntityInsertAdapter<CachedInvitationEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `cached_invitations` (`invitationId`,`relationshipType`,`expiresAt`,`revokedAt`,`acceptanceCount`,`url`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedInvitationEntity) {
        statement.bindText(1, entity.invitationId)
        statement.bindText(2, entity.relationshipType)
        statement.bindLong(3, entity.expiresAt)
        // A nullable column needs an explicit bindNull, so revokedAt and url each take a null
        // branch or a value branch. The update adapter below repeats this pattern.
        val _tmpRevokedAt: Long? = entity.revokedAt
        if (_tmpRevokedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpRevokedAt)
        }
        // acceptanceCount is an Int but is bound as a Long. It is narrowed back with toInt when
        // read.
        statement.bindLong(5, entity.acceptanceCount.toLong())
        val _tmpUrl: String? = entity.url
        if (_tmpUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpUrl)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<CachedInvitationEntity>() {
      protected override fun createQuery(): String = "UPDATE `cached_invitations` SET `invitationId` = ?,`relationshipType` = ?,`expiresAt` = ?,`revokedAt` = ?,`acceptanceCount` = ?,`url` = ? WHERE `invitationId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CachedInvitationEntity) {
        statement.bindText(1, entity.invitationId)
        statement.bindText(2, entity.relationshipType)
        statement.bindLong(3, entity.expiresAt)
        val _tmpRevokedAt: Long? = entity.revokedAt
        if (_tmpRevokedAt == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpRevokedAt)
        }
        statement.bindLong(5, entity.acceptanceCount.toLong())
        val _tmpUrl: String? = entity.url
        if (_tmpUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpUrl)
        }
        // The seventh placeholder is the WHERE key, so invitationId is bound twice: once as the
        // new value and once to find the existing row with that id.
        statement.bindText(7, entity.invitationId)
      }
    })
  }

  /**
   * super runs the interface's default replaceAll, so its deleteMissingFrom and upsert share this
   * one transaction and roll back together if either fails.
   */
  public override suspend fun replaceAll(invitations: List<CachedInvitationEntity>): Unit = performInTransactionSuspending(__db) {
    super@InvitationCacheDao_Impl.replaceAll(invitations)
  }

  /**
   * false, true asks for a writable connection inside a transaction, so a list of several entities
   * is upserted as a unit.
   */
  public override suspend fun upsert(invitations: List<CachedInvitationEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCachedInvitationEntity.upsert(_connection, invitations)
  }

  /**
   * true, false asks for a read-only connection without a transaction. An empty table yields an
   * empty list.
   */
  public override suspend fun all(): List<CachedInvitationEntity> {
    val _sql: String = "SELECT * FROM cached_invitations"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
        // fails if any named column is absent.
        val _columnIndexOfInvitationId: Int = getColumnIndexOrThrow(_stmt, "invitationId")
        val _columnIndexOfRelationshipType: Int = getColumnIndexOrThrow(_stmt, "relationshipType")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfRevokedAt: Int = getColumnIndexOrThrow(_stmt, "revokedAt")
        val _columnIndexOfAcceptanceCount: Int = getColumnIndexOrThrow(_stmt, "acceptanceCount")
        val _columnIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
        val _result: MutableList<CachedInvitationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CachedInvitationEntity
          val _tmpInvitationId: String
          _tmpInvitationId = _stmt.getText(_columnIndexOfInvitationId)
          val _tmpRelationshipType: String
          _tmpRelationshipType = _stmt.getText(_columnIndexOfRelationshipType)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          // A NULL revokedAt maps to null rather than 0.
          val _tmpRevokedAt: Long?
          if (_stmt.isNull(_columnIndexOfRevokedAt)) {
            _tmpRevokedAt = null
          } else {
            _tmpRevokedAt = _stmt.getLong(_columnIndexOfRevokedAt)
          }
          val _tmpAcceptanceCount: Int
          _tmpAcceptanceCount = _stmt.getLong(_columnIndexOfAcceptanceCount).toInt()
          val _tmpUrl: String?
          if (_stmt.isNull(_columnIndexOfUrl)) {
            _tmpUrl = null
          } else {
            _tmpUrl = _stmt.getText(_columnIndexOfUrl)
          }
          _item = CachedInvitationEntity(_tmpInvitationId,_tmpRelationshipType,_tmpExpiresAt,_tmpRevokedAt,_tmpAcceptanceCount,_tmpUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteMissingFrom(keep: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM cached_invitations WHERE invitationId NOT IN (")
    val _inputSize: Int = keep.size
    // Adds one ? for each element of keep: three ids give "NOT IN (?,?,?)", and the loop below
    // binds them at indices 1 to 3 in list order. replaceAll never calls this with an empty list,
    // because it calls deleteAll instead.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        for (_item: String in keep) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM cached_invitations"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only revokedAt changes. An unknown invitationId updates zero rows without error.
   */
  public override suspend fun markRevoked(invitationId: String, revokedAt: Long) {
    val _sql: String = "UPDATE cached_invitations SET revokedAt = ? WHERE invitationId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind order follows the SQL text: revokedAt comes first and invitationId second.
        _stmt.bindLong(_argIndex, revokedAt)
        _argIndex = 2
        _stmt.bindText(_argIndex, invitationId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column binds directly as text or as an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
