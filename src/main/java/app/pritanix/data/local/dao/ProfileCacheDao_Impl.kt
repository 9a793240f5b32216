/*
 * Implements ProfileCacheDao with Room's connection API for the cached_profile table, whose rows
 * are matched on profileKey. upsert sends an entity through an adapter that pairs an INSERT with
 * an UPDATE, inside a write transaction. find reads only the row whose profileKey is the literal
 * 'self', maps columns by name and closes the statement in a finally block. Entities saved under
 * any other key are stored but never returned by this class.
 */
package app.pritanix.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.pritanix.data.local.entity.CachedProfileEntity

import kotlin.reflect.KClass

@Suppress("ktlint")
public class ProfileCacheDao_Impl(
  __db: RoomDatabase,
) : ProfileCacheDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfCachedProfileEntity: EntityUpsertAdapter<CachedProfileEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfCachedProfileEntity = EntityUpsertAdapter<CachedProfileEntity>(object : EntityInsertAdapter<CachedProfileEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `cached_profile` (`profileKey`,`userId`,`displayName`,`deviceId`,`hasFcmToken`,`cachedAt`,`avatarMediaId`,`avatarVersion`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedProfileEntity) {
        statement.bindText(1, entity.profileKey)
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.displayName)
        statement.bindText(4, entity.deviceId)
        // hasFcmToken is stored as 1 for true and 0 for false.
        val _tmp: Int = if (entity.hasFcmToken) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.cachedAt)
        // avatarMediaId is the only nullable field, so it alone needs bindNull.
        val _tmpAvatarMediaId: String? = entity.avatarMediaId
        if (_tmpAvatarMediaId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAvatarMediaId)
        }
        statement.bindLong(8, entity.avatarVersion.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<CachedProfileEntity>() {
      protected override fun createQuery(): String = "UPDATE `cached_profile` SET `profileKey` = ?,`userId` = ?,`displayName` = ?,`deviceId` = ?,`hasFcmToken` = ?,`cachedAt` = ?,`avatarMediaId` = ?,`avatarVersion` = ? WHERE `profileKey` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CachedProfileEntity) {
        statement.bindText(1, entity.profileKey)
        statement.bindText(2, entity.userId)
        statement.bindText(3, entity.displayName)
        statement.bindText(4, entity.deviceId)
        val _tmp: Int = if (entity.hasFcmToken) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.cachedAt)
        val _tmpAvatarMediaId: String? = entity.avatarMediaId
        if (_tmpAvatarMediaId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpAvatarMediaId)
        }
        statement.bindLong(8, entity.avatarVersion.toLong())
        // profileKey fills both the SET (index 1) and the WHERE (index 9) with the same value, so
        // an update only overwrites the row that already has that key.
        statement.bindText(9, entity.profileKey)
      }
    })
  }

  /**
   * Runs writable and transactional. An INSERT that conflicts on profileKey falls through to the
   * UPDATE, so repeated upserts under 'self' keep exactly one row.
   */
  public override suspend fun upsert(profile: CachedProfileEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCachedProfileEntity.upsert(_connection, profile)
  }

  public override suspend fun find(): CachedProfileEntity? {
    // The key is a fixed literal in the SQL, so nothing is bound before stepping.
    val _sql: String = "SELECT * FROM cached_profile WHERE profileKey = 'self'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Resolved by name so the column order of SELECT * is irrelevant; a missing column throws.
        val _columnIndexOfProfileKey: Int = getColumnIndexOrThrow(_stmt, "profileKey")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfHasFcmToken: Int = getColumnIndexOrThrow(_stmt, "hasFcmToken")
        val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
        val _columnIndexOfAvatarMediaId: Int = getColumnIndexOrThrow(_stmt, "avatarMediaId")
        val _columnIndexOfAvatarVersion: Int = getColumnIndexOrThrow(_stmt, "avatarVersion")
        val _result: CachedProfileEntity?
        if (_stmt.step()) {
          val _tmpProfileKey: String
          _tmpProfileKey = _stmt.getText(_columnIndexOfProfileKey)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasFcmToken).toInt()
          val _tmpHasFcmToken: Boolean
          // Any nonzero value counts as true: a stored 1 gives true and a stored 0 gives false.
          _tmpHasFcmToken = _tmp != 0
          val _tmpCachedAt: Long
          _tmpCachedAt = _stmt.getLong(_columnIndexOfCachedAt)
          val _tmpAvatarMediaId: String?
          if (_stmt.isNull(_columnIndexOfAvatarMediaId)) {
            _tmpAvatarMediaId = null
          } else {
            _tmpAvatarMediaId = _stmt.getText(_columnIndexOfAvatarMediaId)
          }
          val _tmpAvatarVersion: Int
          _tmpAvatarVersion = _stmt.getLong(_columnIndexOfAvatarVersion).toInt()
          _result = CachedProfileEntity(_tmpProfileKey,_tmpUserId,_tmpDisplayName,_tmpDeviceId,_tmpHasFcmToken,_tmpCachedAt,_tmpAvatarMediaId,_tmpAvatarVersion)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every column, the Boolean included, maps through the built-in text and integer
     * bindings.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
