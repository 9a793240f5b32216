/*
 * Implements NibiDatabase on Room: it declares thirteen SQLite tables plus Room's
 * room_master_table, checks an existing file against that layout, and hands out one lazily built
 * DAO per data-access interface. Room drives the open path through the delegate from
 * createOpenDelegate. createAllTables builds a fresh file, the pre- and post-migrate hooks
 * surround version upgrades, onValidateSchema compares the expected tables with the ones found,
 * and onOpen starts change tracking. The same table names are listed in createAllTables,
 * dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables, so adding,
 * renaming or removing a table means changing every one of those lists together.
 */
package app.pritanix.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import app.pritanix.data.local.dao.ConversationCacheDao
import app.pritanix.data.local.dao.ConversationCacheDao_Impl
import app.pritanix.data.local.dao.DrawingDraftDao
import app.pritanix.data.local.dao.DrawingDraftDao_Impl
import app.pritanix.data.local.dao.GroupCacheDao
import app.pritanix.data.local.dao.GroupCacheDao_Impl
import app.pritanix.data.local.dao.InvitationCacheDao
import app.pritanix.data.local.dao.InvitationCacheDao_Impl
import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.local.dao.NoteCacheDao_Impl
import app.pritanix.data.local.dao.PeerProfileCacheDao
import app.pritanix.data.local.dao.PeerProfileCacheDao_Impl
import app.pritanix.data.local.dao.PendingRevisionDao
import app.pritanix.data.local.dao.PendingRevisionDao_Impl
import app.pritanix.data.local.dao.ProfileCacheDao
import app.pritanix.data.local.dao.ProfileCacheDao_Impl
import app.pritanix.data.local.dao.RelationshipCacheDao
import app.pritanix.data.local.dao.RelationshipCacheDao_Impl
import app.pritanix.data.local.dao.SyncStateDao
import app.pritanix.data.local.dao.SyncStateDao_Impl
import kotlin.reflect.KClass

/**
 * The class name and the underscore-prefixed locals below break the naming rules these lint ids
 * check, so both warnings are silenced for the whole class instead of renaming members that Room
 * expects to find under these names.
 */
@Suppress(names = ["CLASS_NAME_INCORRECT", "LocalVariableName"])
public class NibiDatabase_Impl : NibiDatabase() {
  /**
   * Built on the first call to syncStateDao, not when the database object is constructed, so DAOs
   * that are never used cost nothing. Kotlin's lazy with no mode argument is synchronized, so
   * concurrent first calls still produce a single instance. Each DAO receives this database, and
   * through it uses the same connections and invalidation tracker as every other DAO here.
   */
  private val _syncStateDao: Lazy<SyncStateDao> = lazy {
    SyncStateDao_Impl(this)
  }

  /**
   * Same lazy, single-instance pattern as _syncStateDao; drawingDraftDao returns this object for
   * the whole life of the database instance.
   */
  private val _drawingDraftDao: Lazy<DrawingDraftDao> = lazy {
    DrawingDraftDao_Impl(this)
  }

  /**
   * Backs pendingRevisionDao. The instance is created once, on first access, and then shared by
   * every caller.
   */
  private val _pendingRevisionDao: Lazy<PendingRevisionDao> = lazy {
    PendingRevisionDao_Impl(this)
  }

  /**
   * Backs noteCacheDao with the same one-time lazy construction. No DAO is built before its
   * accessor is first called.
   */
  private val _noteCacheDao: Lazy<NoteCacheDao> = lazy {
    NoteCacheDao_Impl(this)
  }

  /**
   * Backs conversationCacheDao. Because lazy caches the value, later calls never construct a
   * second ConversationCacheDao_Impl.
   */
  private val _conversationCacheDao: Lazy<ConversationCacheDao> = lazy {
    ConversationCacheDao_Impl(this)
  }

  /**
   * Backs profileCacheDao. It is constructed from this database on first use only.
   */
  private val _profileCacheDao: Lazy<ProfileCacheDao> = lazy {
    ProfileCacheDao_Impl(this)
  }

  /**
   * Backs relationshipCacheDao with the same synchronized lazy initialisation as the other DAO
   * fields.
   */
  private val _relationshipCacheDao: Lazy<RelationshipCacheDao> = lazy {
    RelationshipCacheDao_Impl(this)
  }

  /**
   * Backs invitationCacheDao. The single instance is created on first access and reused
   * afterwards.
   */
  private val _invitationCacheDao: Lazy<InvitationCacheDao> = lazy {
    InvitationCacheDao_Impl(this)
  }

  /**
   * Backs groupCacheDao. It is created once and shared like every other DAO field here.
   */
  private val _groupCacheDao: Lazy<GroupCacheDao> = lazy {
    GroupCacheDao_Impl(this)
  }

  /**
   * Backs peerProfileCacheDao, the last of the ten lazily built DAOs; all ten use the same lazy
   * pattern.
   */
  private val _peerProfileCacheDao: Lazy<PeerProfileCacheDao> = lazy {
    PeerProfileCacheDao_Impl(this)
  }

  /**
   * Returns the object Room uses to create, drop, migrate, validate and open the file. All schema
   * knowledge used at open time lives in this one anonymous delegate.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version: opening a file with a lower stored version makes
    // Room look for migrations. The first hash string is the same value that createAllTables
    // writes into room_master_table. Room compares the stored value with it on open, so a file
    // written under a different schema is caught before any DAO touches it.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(14,
        "8bdfee8d3934969ab9991870c270934a", "ec5229921ef0d0bc027f858d0366624e") {
      // Runs on a brand-new file. Each statement uses IF NOT EXISTS, so running it again over
      // tables that already exist creates nothing twice and raises no error. Column types and NOT
      // NULL flags here must match the TableInfo built in onValidateSchema exactly, or the next
      // validation fails.
      public override fun createAllTables(connection: SQLiteConnection) {
        // One row per resourceKey; the primary key makes a second write for the same key conflict
        // instead of adding a duplicate row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sync_state` (`resourceKey` TEXT NOT NULL, `lastSyncedAt` INTEGER NOT NULL, PRIMARY KEY(`resourceKey`))")
        // One row per draftKey. The payload is stored as TEXT and must not be null, and updatedAt
        // is an integer column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `drawing_drafts` (`draftKey` TEXT NOT NULL, `payload` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`draftKey`))")
        // Keyed by pendingId. Only liveSessionId, lastFailure and roomId accept NULL; every other
        // column must be supplied on insert or SQLite rejects the row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_revisions` (`pendingId` TEXT NOT NULL, `noteId` TEXT NOT NULL, `baseSequence` INTEGER NOT NULL, `payload` TEXT NOT NULL, `liveSessionId` TEXT, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastFailure` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `roomId` TEXT, PRIMARY KEY(`pendingId`))")
        // Non-unique index so rows for one noteId can be looked up without scanning the table. Its
        // name must equal the TableInfo.Index name in onValidateSchema, because validation
        // compares indices by name as well as by columns.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_revisions_noteId` ON `pending_revisions` (`noteId`)")
        // Second non-unique index, on state, also mirrored in onValidateSchema. Dropping or
        // renaming it in a migration would make validation fail.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_revisions_state` ON `pending_revisions` (`state`)")
        // Keyed by noteId. Only backgroundMediaId, backgroundColor and currentRevisionId may be
        // NULL; currentSequence and the three timestamps are required integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_notes` (`noteId` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `creatorUserId` TEXT NOT NULL, `backgroundMediaId` TEXT, `backgroundColor` INTEGER, `currentRevisionId` TEXT, `currentSequence` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`noteId`))")
        // Indexes cached_notes by conversationId so filtering notes by conversation can use the
        // index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_notes_conversationId` ON `cached_notes` (`conversationId`)")
        // Indexes cached_notes by updatedAt so ordering or range queries on that column can use
        // the index instead of sorting the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_notes_updatedAt` ON `cached_notes` (`updatedAt`)")
        // Keyed by revisionId. It holds both sequence and baseSequence as required integers, while
        // liveSessionId and roomId are the only nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_revisions` (`revisionId` TEXT NOT NULL, `noteId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `baseSequence` INTEGER NOT NULL, `authorUserId` TEXT NOT NULL, `authorDeviceId` TEXT NOT NULL, `liveSessionId` TEXT, `contentHash` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, `roomId` TEXT, PRIMARY KEY(`revisionId`))")
        // Indexes cached_revisions by noteId, matching the noteId index on pending_revisions and
        // cached_notes' own key column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_revisions_noteId` ON `cached_revisions` (`noteId`)")
        // Indexes cached_revisions by createdAt. Like every index in this file it is non-unique,
        // so equal timestamps are allowed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_revisions_createdAt` ON `cached_revisions` (`createdAt`)")
        // Keyed by conversationId and with no index. name, ownerUserId, latestNoteId,
        // latestRevisionId and latestNoteAt may be NULL; membersJson is a required TEXT column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_conversations` (`conversationId` TEXT NOT NULL, `type` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `membersJson` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, `name` TEXT, `ownerUserId` TEXT, `membershipVersion` INTEGER NOT NULL, `inaccessible` INTEGER NOT NULL, `latestNoteId` TEXT, `latestRevisionId` TEXT, `latestNoteAt` INTEGER, PRIMARY KEY(`conversationId`))")
        // Keyed by profileKey, not userId, so the same userId value could appear under two keys.
        // avatarMediaId is the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_profile` (`profileKey` TEXT NOT NULL, `userId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `hasFcmToken` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, `avatarMediaId` TEXT, `avatarVersion` INTEGER NOT NULL, PRIMARY KEY(`profileKey`))")
        // A single-column table: a noteId is either present or absent, and the primary key
        // prevents the same id from being stored twice.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `hidden_notes` (`noteId` TEXT NOT NULL, PRIMARY KEY(`noteId`))")
        // Keyed by relationshipId, with no nullable columns, so every peer field must be supplied
        // on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_relationships` (`relationshipId` TEXT NOT NULL, `type` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `peerUserId` TEXT NOT NULL, `peerDisplayName` TEXT NOT NULL, `peerHasPartner` INTEGER NOT NULL, PRIMARY KEY(`relationshipId`))")
        // Keyed by invitationId. revokedAt and url may be NULL, while expiresAt and
        // acceptanceCount must be given.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_invitations` (`invitationId` TEXT NOT NULL, `relationshipType` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, `revokedAt` INTEGER, `acceptanceCount` INTEGER NOT NULL, `url` TEXT, PRIMARY KEY(`invitationId`))")
        // Keyed by conversationId, the same key column name as cached_conversations, but no
        // foreign key links the two tables, so rows in one can exist without the other.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_group_details` (`conversationId` TEXT NOT NULL, `name` TEXT NOT NULL, `ownerUserId` TEXT NOT NULL, `membershipVersion` INTEGER NOT NULL, `memberCount` INTEGER NOT NULL, `myRole` TEXT NOT NULL, `accessible` INTEGER NOT NULL, `refreshedAt` INTEGER NOT NULL, PRIMARY KEY(`conversationId`))")
        // Composite primary key: a given userId can appear once per conversationId but in many
        // conversations. onValidateSchema expects conversationId at key position 1 and userId at
        // position 2, so swapping their order here would fail validation.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_group_members` (`conversationId` TEXT NOT NULL, `userId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `role` TEXT NOT NULL, `joinedAt` INTEGER NOT NULL, PRIMARY KEY(`conversationId`, `userId`))")
        // Keyed by userId, with avatarMediaId the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_peer_profiles` (`userId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `avatarMediaId` TEXT, `avatarVersion` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        // Room's bookkeeping table. It is not an entity table, so it is absent from validation,
        // invalidation tracking, dropAllTables and clearAllTables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row, overwritten on each call. The
        // stored hash equals the one passed to the delegate constructor, so a file created here
        // passes Room's identity check on the next open.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8bdfee8d3934969ab9991870c270934a')")
      }

      // Removes every entity table; Room uses it when it rebuilds the file destructively instead
      // of migrating. SQLite drops a table's indices together with the table, so no DROP INDEX is
      // needed. room_master_table is left in place, and createAllTables then overwrites its single
      // row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `sync_state`")
        connection.execSQL("DROP TABLE IF EXISTS `drawing_drafts`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_revisions`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_notes`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_revisions`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_conversations`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `hidden_notes`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_relationships`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_invitations`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_group_details`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_group_members`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_peer_profiles`")
      }

      // Empty: creating a new file adds no seed rows or extra setup beyond createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, after the file is known to be usable, and hooks the invalidation
      // tracker to this connection so that writes through the DAOs can notify observers of the
      // affected tables.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears Room's FTS sync triggers before migrations run, so they cannot get in the way of
      // table changes. No table in this schema is declared as FTS, which is why the shadow-table
      // map below is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Empty: with no FTS tables there are no sync triggers to recreate after migration.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks each of the thirteen tables in turn. For every table it builds the expected
      // TableInfo, reads the actual one from the file with read, and compares the two. It returns
      // at the first mismatch, so the message names only one table even if several differ. Only
      // when all thirteen match does it reach the final valid result, and Room refuses to open the
      // database on an invalid result.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // The map key must equal the column's name, because TableInfo compares the column maps by
        // key.
        val _columnsSyncState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // primaryKeyPosition is 1-based for key columns and 0 for all others. Here resourceKey is
        // the single key column, so it gets 1 and lastSyncedAt below gets 0.
        _columnsSyncState.put("resourceKey", TableInfo.Column(
            name = "resourceKey",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsSyncState.put("lastSyncedAt", TableInfo.Column(
            name = "lastSyncedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        // An empty set means no foreign keys are expected. A foreign key added to the file by a
        // migration would therefore make this table fail validation.
        val _foreignKeysSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expected description assembled from the three collections above; the name must match the
        // table name used in CREATE TABLE.
        val _infoSyncState: TableInfo = TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState,
            _indicesSyncState)
        // Reads the live table definition from the file through SQLite, so the comparison reflects
        // what a migration actually produced, not what the entity declares.
        val _existingSyncState: TableInfo = read(connection, "sync_state")
        // Any difference in column set, type, nullability, key position, foreign keys or indices
        // makes the two TableInfo objects unequal.
        if (!_infoSyncState.equals(_existingSyncState)) {
          // trimMargin strips everything up to and including each leading bar. The message becomes
          // "sync_state(app.pritanix.data.local.entity.SyncStateEntity)." followed by an Expected
          // line with the expected info, a blank line, and a Found line with the existing info, so
          // both definitions can be compared side by side.
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |sync_state(app.pritanix.data.local.entity.SyncStateEntity).
                    | Expected:
                    |""".trimMargin() + _infoSyncState + """
                    |
                    | Found:
                    |""".trimMargin() + _existingSyncState)
          )
        }
        // Same build, read and compare sequence, now for drawing_drafts with its three columns and
        // no indices.
        val _columnsDrawingDrafts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDrawingDrafts.put("draftKey", TableInfo.Column(
            name = "draftKey",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsDrawingDrafts.put("payload", TableInfo.Column(
            name = "payload",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsDrawingDrafts.put("updatedAt", TableInfo.Column(
            name = "updatedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysDrawingDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDrawingDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDrawingDrafts: TableInfo = TableInfo("drawing_drafts", _columnsDrawingDrafts,
            _foreignKeysDrawingDrafts, _indicesDrawingDrafts)
        val _existingDrawingDrafts: TableInfo = read(connection, "drawing_drafts")
        if (!_infoDrawingDrafts.equals(_existingDrawingDrafts)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |drawing_drafts(app.pritanix.data.local.entity.DrawingDraftEntity).
                    | Expected:
                    |""".trimMargin() + _infoDrawingDrafts + """
                    |
                    | Found:
                    |""".trimMargin() + _existingDrawingDrafts)
          )
        }
        val _columnsPendingRevisions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingRevisions.put("pendingId", TableInfo.Column(
            name = "pendingId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsPendingRevisions.put("noteId", TableInfo.Column(
            name = "noteId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsPendingRevisions.put("baseSequence", TableInfo.Column(
            name = "baseSequence",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsPendingRevisions.put("payload", TableInfo.Column(
            name = "payload",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        // notNull false here corresponds to the bare TEXT in CREATE TABLE. If a migration created
        // liveSessionId as TEXT NOT NULL, this table would fail validation.
        _columnsPendingRevisions.put("liveSessionId", TableInfo.Column(
            name = "liveSessionId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsPendingRevisions.put("state", TableInfo.Column(
            name = "state",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsPendingRevisions.put("attempts", TableInfo.Column(
            name = "attempts",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsPendingRevisions.put("lastFailure", TableInfo.Column(
            name = "lastFailure",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsPendingRevisions.put("createdAt", TableInfo.Column(
            name = "createdAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsPendingRevisions.put("updatedAt", TableInfo.Column(
            name = "updatedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        // roomId is nullable. A file from an earlier version without this column reads back with
        // no roomId entry, so the maps differ and validation fails unless a migration has added
        // the column.
        _columnsPendingRevisions.put("roomId", TableInfo.Column(
            name = "roomId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        // No foreign keys, so noteId here is not tied to cached_notes by the database itself.
        val _foreignKeysPendingRevisions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingRevisions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Mirrors the CREATE INDEX statement: the false marks the index as non-unique, and the
        // single column is sorted ASC, SQLite's default when no order is written.
        _indicesPendingRevisions.add(TableInfo.Index("index_pending_revisions_noteId", false,
            listOf("noteId"), listOf("ASC")))
        _indicesPendingRevisions.add(TableInfo.Index("index_pending_revisions_state", false,
            listOf("state"), listOf("ASC")))
        val _infoPendingRevisions: TableInfo = TableInfo("pending_revisions", _columnsPendingRevisions,
            _foreignKeysPendingRevisions, _indicesPendingRevisions)
        // If index_pending_revisions_state was never created by a migration, the found indices
        // lack it and the check below fails even though every column matches.
        val _existingPendingRevisions: TableInfo = read(connection, "pending_revisions")
        if (!_infoPendingRevisions.equals(_existingPendingRevisions)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |pending_revisions(app.pritanix.data.local.entity.PendingRevisionEntity).
                    | Expected:
                    |""".trimMargin() + _infoPendingRevisions + """
                    |
                    | Found:
                    |""".trimMargin() + _existingPendingRevisions)
          )
        }
        val _columnsCachedNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedNotes.put("noteId", TableInfo.Column(
            name = "noteId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedNotes.put("conversationId", TableInfo.Column(
            name = "conversationId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedNotes.put("creatorUserId", TableInfo.Column(
            name = "creatorUserId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        // Nullable TEXT, one of three nullable columns in cached_notes.
        _columnsCachedNotes.put("backgroundMediaId", TableInfo.Column(
            name = "backgroundMediaId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        // backgroundColor is the only nullable INTEGER column in cached_notes; null and zero are
        // distinct values here.
        _columnsCachedNotes.put("backgroundColor", TableInfo.Column(
            name = "backgroundColor",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedNotes.put("currentRevisionId", TableInfo.Column(
            name = "currentRevisionId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedNotes.put("currentSequence", TableInfo.Column(
            name = "currentSequence",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedNotes.put("createdAt", TableInfo.Column(
            name = "createdAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedNotes.put("updatedAt", TableInfo.Column(
            name = "updatedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedNotes.put("cachedAt", TableInfo.Column(
            name = "cachedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysCachedNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        // Name, uniqueness, column list and order list together must equal what read finds for
        // this index.
        _indicesCachedNotes.add(TableInfo.Index("index_cached_notes_conversationId", false,
            listOf("conversationId"), listOf("ASC")))
        _indicesCachedNotes.add(TableInfo.Index("index_cached_notes_updatedAt", false,
            listOf("updatedAt"), listOf("ASC")))
        val _infoCachedNotes: TableInfo = TableInfo("cached_notes", _columnsCachedNotes,
            _foreignKeysCachedNotes, _indicesCachedNotes)
        val _existingCachedNotes: TableInfo = read(connection, "cached_notes")
        if (!_infoCachedNotes.equals(_existingCachedNotes)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |cached_notes(app.pritanix.data.local.entity.CachedNoteEntity).
                    | Expected:
                    |""".trimMargin() + _infoCachedNotes + """
                    |
                    | Found:
                    |""".trimMargin() + _existingCachedNotes)
          )
        }
        // cached_revisions: eleven columns with revisionId as the only key column.
        val _columnsCachedRevisions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedRevisions.put("revisionId", TableInfo.Column(
            name = "revisionId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRevisions.put("noteId", TableInfo.Column(
            name = "noteId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRevisions.put("sequence", TableInfo.Column(
            name = "sequence",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRevisions.put("baseSequence", TableInfo.Column(
            name = "baseSequence",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRevisions.put("authorUserId", TableInfo.Column(
            name = "authorUserId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRevisions.put("authorDeviceId", TableInfo.Column(
            name = "authorDeviceId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRevisions.put("liveSessionId", TableInfo.Column(
            name = "liveSessionId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRevisions.put("contentHash", TableInfo.Column(
            name = "contentHash",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRevisions.put("createdAt", TableInfo.Column(
            name = "createdAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRevisions.put("cachedAt", TableInfo.Column(
            name = "cachedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRevisions.put("roomId", TableInfo.Column(
            name = "roomId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysCachedRevisions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedRevisions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Same non-unique noteId index shape as on pending_revisions, under its own table-specific
        // name.
        _indicesCachedRevisions.add(TableInfo.Index("index_cached_revisions_noteId", false,
            listOf("noteId"), listOf("ASC")))
        _indicesCachedRevisions.add(TableInfo.Index("index_cached_revisions_createdAt", false,
            listOf("createdAt"), listOf("ASC")))
        val _infoCachedRevisions: TableInfo = TableInfo("cached_revisions", _columnsCachedRevisions,
            _foreignKeysCachedRevisions, _indicesCachedRevisions)
        val _existingCachedRevisions: TableInfo = read(connection, "cached_revisions")
        if (!_infoCachedRevisions.equals(_existingCachedRevisions)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |cached_revisions(app.pritanix.data.local.entity.CachedRevisionEntity).
                    | Expected:
                    |""".trimMargin() + _infoCachedRevisions + """
                    |
                    | Found:
                    |""".trimMargin() + _existingCachedRevisions)
          )
        }
        // cached_conversations has thirteen columns and no indices, so lookups on anything but
        // conversationId scan the table.
        val _columnsCachedConversations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedConversations.put("conversationId", TableInfo.Column(
            name = "conversationId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedConversations.put("type", TableInfo.Column(
            name = "type",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedConversations.put("createdAt", TableInfo.Column(
            name = "createdAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedConversations.put("updatedAt", TableInfo.Column(
            name = "updatedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedConversations.put("membersJson", TableInfo.Column(
            name = "membersJson",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedConversations.put("cachedAt", TableInfo.Column(
            name = "cachedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        // name is nullable here, while cached_group_details.name is NOT NULL, so code moving
        // values between the two tables must deal with null.
        _columnsCachedConversations.put("name", TableInfo.Column(
            name = "name",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedConversations.put("ownerUserId", TableInfo.Column(
            name = "ownerUserId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedConversations.put("membershipVersion", TableInfo.Column(
            name = "membershipVersion",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedConversations.put("inaccessible", TableInfo.Column(
            name = "inaccessible",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedConversations.put("latestNoteId", TableInfo.Column(
            name = "latestNoteId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedConversations.put("latestRevisionId", TableInfo.Column(
            name = "latestRevisionId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        // latestNoteAt is the third nullable latest-note column; all three accept null
        // independently.
        _columnsCachedConversations.put("latestNoteAt", TableInfo.Column(
            name = "latestNoteAt",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysCachedConversations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedConversations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedConversations: TableInfo = TableInfo("cached_conversations", _columnsCachedConversations,
            _foreignKeysCachedConversations, _indicesCachedConversations)
        val _existingCachedConversations: TableInfo = read(connection, "cached_conversations")
        if (!_infoCachedConversations.equals(_existingCachedConversations)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |cached_conversations(app.pritanix.data.local.entity.CachedConversationEntity).
                    | Expected:
                    |""".trimMargin() + _infoCachedConversations + """
                    |
                    | Found:
                    |""".trimMargin() + _existingCachedConversations)
          )
        }
        // cached_profile: eight columns keyed by profileKey.
        val _columnsCachedProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedProfile.put("profileKey", TableInfo.Column(
            name = "profileKey",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedProfile.put("userId", TableInfo.Column(
            name = "userId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedProfile.put("displayName", TableInfo.Column(
            name = "displayName",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedProfile.put("deviceId", TableInfo.Column(
            name = "deviceId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedProfile.put("hasFcmToken", TableInfo.Column(
            name = "hasFcmToken",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedProfile.put("cachedAt", TableInfo.Column(
            name = "cachedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedProfile.put("avatarMediaId", TableInfo.Column(
            name = "avatarMediaId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedProfile.put("avatarVersion", TableInfo.Column(
            name = "avatarVersion",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysCachedProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedProfile: TableInfo = TableInfo("cached_profile", _columnsCachedProfile,
            _foreignKeysCachedProfile, _indicesCachedProfile)
        val _existingCachedProfile: TableInfo = read(connection, "cached_profile")
        if (!_infoCachedProfile.equals(_existingCachedProfile)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |cached_profile(app.pritanix.data.local.entity.CachedProfileEntity).
                    | Expected:
                    |""".trimMargin() + _infoCachedProfile + """
                    |
                    | Found:
                    |""".trimMargin() + _existingCachedProfile)
          )
        }
        // hidden_notes has one column, which is also its whole primary key.
        val _columnsHiddenNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHiddenNotes.put("noteId", TableInfo.Column(
            name = "noteId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysHiddenNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHiddenNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHiddenNotes: TableInfo = TableInfo("hidden_notes", _columnsHiddenNotes, _foreignKeysHiddenNotes,
            _indicesHiddenNotes)
        val _existingHiddenNotes: TableInfo = read(connection, "hidden_notes")
        if (!_infoHiddenNotes.equals(_existingHiddenNotes)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |hidden_notes(app.pritanix.data.local.entity.HiddenNoteEntity).
                    | Expected:
                    |""".trimMargin() + _infoHiddenNotes + """
                    |
                    | Found:
                    |""".trimMargin() + _existingHiddenNotes)
          )
        }
        // cached_relationships: six required columns, no indices.
        val _columnsCachedRelationships: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedRelationships.put("relationshipId", TableInfo.Column(
            name = "relationshipId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRelationships.put("type", TableInfo.Column(
            name = "type",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRelationships.put("createdAt", TableInfo.Column(
            name = "createdAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRelationships.put("peerUserId", TableInfo.Column(
            name = "peerUserId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRelationships.put("peerDisplayName", TableInfo.Column(
            name = "peerDisplayName",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedRelationships.put("peerHasPartner", TableInfo.Column(
            name = "peerHasPartner",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysCachedRelationships: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedRelationships: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedRelationships: TableInfo = TableInfo("cached_relationships", _columnsCachedRelationships,
            _foreignKeysCachedRelationships, _indicesCachedRelationships)
        val _existingCachedRelationships: TableInfo = read(connection, "cached_relationships")
        if (!_infoCachedRelationships.equals(_existingCachedRelationships)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |cached_relationships(app.pritanix.data.local.entity.CachedRelationshipEntity).
                    | Expected:
                    |""".trimMargin() + _infoCachedRelationships + """
                    |
                    | Found:
                    |""".trimMargin() + _existingCachedRelationships)
          )
        }
        // cached_invitations: six columns, two of them nullable.
        val _columnsCachedInvitations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedInvitations.put("invitationId", TableInfo.Column(
            name = "invitationId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedInvitations.put("relationshipType", TableInfo.Column(
            name = "relationshipType",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedInvitations.put("expiresAt", TableInfo.Column(
            name = "expiresAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        // revokedAt may be NULL while expiresAt may not, so a row can carry an expiry with no
        // revocation time.
        _columnsCachedInvitations.put("revokedAt", TableInfo.Column(
            name = "revokedAt",
            type = "INTEGER",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedInvitations.put("acceptanceCount", TableInfo.Column(
            name = "acceptanceCount",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedInvitations.put("url", TableInfo.Column(
            name = "url",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysCachedInvitations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedInvitations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedInvitations: TableInfo = TableInfo("cached_invitations", _columnsCachedInvitations,
            _foreignKeysCachedInvitations, _indicesCachedInvitations)
        val _existingCachedInvitations: TableInfo = read(connection, "cached_invitations")
        if (!_infoCachedInvitations.equals(_existingCachedInvitations)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |cached_invitations(app.pritanix.data.local.entity.CachedInvitationEntity).
                    | Expected:
                    |""".trimMargin() + _infoCachedInvitations + """
                    |
                    | Found:
                    |""".trimMargin() + _existingCachedInvitations)
          )
        }
        // cached_group_details: eight required columns keyed by conversationId.
        val _columnsCachedGroupDetails: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedGroupDetails.put("conversationId", TableInfo.Column(
            name = "conversationId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedGroupDetails.put("name", TableInfo.Column(
            name = "name",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedGroupDetails.put("ownerUserId", TableInfo.Column(
            name = "ownerUserId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedGroupDetails.put("membershipVersion", TableInfo.Column(
            name = "membershipVersion",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedGroupDetails.put("memberCount", TableInfo.Column(
            name = "memberCount",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedGroupDetails.put("myRole", TableInfo.Column(
            name = "myRole",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedGroupDetails.put("accessible", TableInfo.Column(
            name = "accessible",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedGroupDetails.put("refreshedAt", TableInfo.Column(
            name = "refreshedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysCachedGroupDetails: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedGroupDetails: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedGroupDetails: TableInfo = TableInfo("cached_group_details", _columnsCachedGroupDetails,
            _foreignKeysCachedGroupDetails, _indicesCachedGroupDetails)
        val _existingCachedGroupDetails: TableInfo = read(connection, "cached_group_details")
        if (!_infoCachedGroupDetails.equals(_existingCachedGroupDetails)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |cached_group_details(app.pritanix.data.local.entity.CachedGroupDetailEntity).
                    | Expected:
                    |""".trimMargin() + _infoCachedGroupDetails + """
                    |
                    | Found:
                    |""".trimMargin() + _existingCachedGroupDetails)
          )
        }
        // cached_group_members is the only table here with a composite primary key.
        val _columnsCachedGroupMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedGroupMembers.put("conversationId", TableInfo.Column(
            name = "conversationId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        // Position 2 makes userId the second key column after conversationId; the order matches
        // PRIMARY KEY(`conversationId`, `userId`) in createAllTables.
        _columnsCachedGroupMembers.put("userId", TableInfo.Column(
            name = "userId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 2,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedGroupMembers.put("displayName", TableInfo.Column(
            name = "displayName",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedGroupMembers.put("role", TableInfo.Column(
            name = "role",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedGroupMembers.put("joinedAt", TableInfo.Column(
            name = "joinedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysCachedGroupMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedGroupMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedGroupMembers: TableInfo = TableInfo("cached_group_members", _columnsCachedGroupMembers,
            _foreignKeysCachedGroupMembers, _indicesCachedGroupMembers)
        val _existingCachedGroupMembers: TableInfo = read(connection, "cached_group_members")
        if (!_infoCachedGroupMembers.equals(_existingCachedGroupMembers)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |cached_group_members(app.pritanix.data.local.entity.CachedGroupMemberEntity).
                    | Expected:
                    |""".trimMargin() + _infoCachedGroupMembers + """
                    |
                    | Found:
                    |""".trimMargin() + _existingCachedGroupMembers)
          )
        }
        // cached_peer_profiles, the last table checked; its columns are a subset of
        // cached_profile's avatar and name fields, keyed by userId.
        val _columnsCachedPeerProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedPeerProfiles.put("userId", TableInfo.Column(
            name = "userId",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedPeerProfiles.put("displayName", TableInfo.Column(
            name = "displayName",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedPeerProfiles.put("avatarMediaId", TableInfo.Column(
            name = "avatarMediaId",
            type = "TEXT",
            notNull = false,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedPeerProfiles.put("avatarVersion", TableInfo.Column(
            name = "avatarVersion",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        _columnsCachedPeerProfiles.put("cachedAt", TableInfo.Column(
            name = "cachedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY,
        ))
        val _foreignKeysCachedPeerProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedPeerProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedPeerProfiles: TableInfo = TableInfo("cached_peer_profiles", _columnsCachedPeerProfiles,
            _foreignKeysCachedPeerProfiles, _indicesCachedPeerProfiles)
        val _existingCachedPeerProfiles: TableInfo = read(connection, "cached_peer_profiles")
        if (!_infoCachedPeerProfiles.equals(_existingCachedPeerProfiles)) {
          return RoomOpenDelegate.ValidationResult(
            isValid = false,
            expectedFoundMsg = ("""
                    |cached_peer_profiles(app.pritanix.data.local.entity.CachedPeerProfileEntity).
                    | Expected:
                    |""".trimMargin() + _infoCachedPeerProfiles + """
                    |
                    | Found:
                    |""".trimMargin() + _existingCachedPeerProfiles)
          )
        }
        // Reached only when all thirteen tables matched; the null second argument means no
        // mismatch message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // Room keeps this delegate and calls its hooks on every create, migrate and open.
    return _openDelegate
  }

  /**
   * Tells the tracker which tables to watch. A table left out of this list would never notify
   * observers when it changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Empty because no table has an FTS shadow table that should be reported under another name.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Empty because the schema declares no views whose changes should be mapped to their
    // underlying tables.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Lists all thirteen entity tables, in the same order as createAllTables, so writes to any of
    // them reach observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "sync_state", "drawing_drafts",
        "pending_revisions", "cached_notes", "cached_revisions", "cached_conversations",
        "cached_profile", "hidden_notes", "cached_relationships", "cached_invitations",
        "cached_group_details", "cached_group_members", "cached_peer_profiles")
  }

  /**
   * Deletes all rows but keeps tables, indices and room_master_table, so the file stays valid for
   * this schema afterwards.
   */
  public override fun clearAllTables() {
    // The false says the schema has no foreign keys, which matches the empty foreign-key sets in
    // onValidateSchema, so no foreign-key handling is needed around the deletes.
    super.performClear(false, "sync_state", "drawing_drafts", "pending_revisions", "cached_notes",
        "cached_revisions", "cached_conversations", "cached_profile", "hidden_notes",
        "cached_relationships", "cached_invitations", "cached_group_details", "cached_group_members",
        "cached_peer_profiles")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing; Room uses
   * the map to check that every converter a DAO needs has been supplied to the database.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The key is the DAO interface and the value comes from the matching implementation class, so
    // this pair and the lazy field above must name the same DAO.
    _typeConvertersMap.put(SyncStateDao::class, SyncStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DrawingDraftDao::class, DrawingDraftDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingRevisionDao::class, PendingRevisionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NoteCacheDao::class, NoteCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ConversationCacheDao::class,
        ConversationCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProfileCacheDao::class, ProfileCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RelationshipCacheDao::class,
        RelationshipCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InvitationCacheDao::class,
        InvitationCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupCacheDao::class, GroupCacheDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PeerProfileCacheDao::class,
        PeerProfileCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration in this schema needs a spec class.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations, so moving a file from an older version to 14 depends on
   * Migration objects or a destructive fallback configured where the database is built.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same cached instance from _syncStateDao; the first call constructs it.
   */
  public override fun syncStateDao(): SyncStateDao = _syncStateDao.value

  /**
   * Returns the single lazily built DrawingDraftDao.
   */
  public override fun drawingDraftDao(): DrawingDraftDao = _drawingDraftDao.value

  /**
   * Returns the single lazily built PendingRevisionDao.
   */
  public override fun pendingRevisionDao(): PendingRevisionDao = _pendingRevisionDao.value

  /**
   * Returns the single lazily built NoteCacheDao.
   */
  public override fun noteCacheDao(): NoteCacheDao = _noteCacheDao.value

  /**
   * Returns the single lazily built ConversationCacheDao.
   */
  public override fun conversationCacheDao(): ConversationCacheDao = _conversationCacheDao.value

  /**
   * Returns the single lazily built ProfileCacheDao.
   */
  public override fun profileCacheDao(): ProfileCacheDao = _profileCacheDao.value

  /**
   * Returns the single lazily built RelationshipCacheDao.
   */
  public override fun relationshipCacheDao(): RelationshipCacheDao = _relationshipCacheDao.value

  /**
   * Returns the single lazily built InvitationCacheDao.
   */
  public override fun invitationCacheDao(): InvitationCacheDao = _invitationCacheDao.value

  /**
   * Returns the single lazily built GroupCacheDao.
   */
  public override fun groupCacheDao(): GroupCacheDao = _groupCacheDao.value

  /**
   * Returns the single lazily built PeerProfileCacheDao; like the other accessors it creates its
   * DAO only on first call.
   */
  public override fun peerProfileCacheDao(): PeerProfileCacheDao = _peerProfileCacheDao.value
}
