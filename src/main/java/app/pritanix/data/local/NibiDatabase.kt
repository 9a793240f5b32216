/*
 * Declares the Room database over thirteen entity tables, with one accessor for each of its ten
 * DAOs, and holds the migrations that walk an older file up to version 14. Each migration is built
 * by the migration helper from a lambda over the raw SQLiteConnection. Nullable columns are
 * appended with ALTER TABLE, and new tables and indexes are made with CREATE ... IF NOT EXISTS. A
 * new NOT NULL column goes through rebuild, which copies every row into a freshly created table.
 */
package app.pritanix.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import app.pritanix.data.local.dao.ConversationCacheDao
import app.pritanix.data.local.dao.DrawingDraftDao
import app.pritanix.data.local.dao.GroupCacheDao
import app.pritanix.data.local.dao.InvitationCacheDao
import app.pritanix.data.local.dao.NoteCacheDao
import app.pritanix.data.local.dao.PeerProfileCacheDao
import app.pritanix.data.local.dao.PendingRevisionDao
import app.pritanix.data.local.dao.ProfileCacheDao
import app.pritanix.data.local.dao.RelationshipCacheDao
import app.pritanix.data.local.dao.SyncStateDao
import app.pritanix.data.local.entity.CachedConversationEntity
import app.pritanix.data.local.entity.CachedGroupDetailEntity
import app.pritanix.data.local.entity.CachedGroupMemberEntity
import app.pritanix.data.local.entity.CachedInvitationEntity
import app.pritanix.data.local.entity.CachedNoteEntity
import app.pritanix.data.local.entity.CachedPeerProfileEntity
import app.pritanix.data.local.entity.CachedProfileEntity
import app.pritanix.data.local.entity.CachedRelationshipEntity
import app.pritanix.data.local.entity.CachedRevisionEntity
import app.pritanix.data.local.entity.DrawingDraftEntity
import app.pritanix.data.local.entity.HiddenNoteEntity
import app.pritanix.data.local.entity.PendingRevisionEntity
import app.pritanix.data.local.entity.SyncStateEntity

/**
 * The app's Room database (schema version 14, built by [NibiDatabase_Impl]): the outbox of
 * pending revisions, drawing drafts, and the device's caches of server state.
 */
@Database(
    entities = [
        SyncStateEntity::class,
        DrawingDraftEntity::class,
        PendingRevisionEntity::class,
        CachedNoteEntity::class,
        CachedRevisionEntity::class,
        CachedConversationEntity::class,
        CachedProfileEntity::class,
        HiddenNoteEntity::class,
        CachedRelationshipEntity::class,
        CachedInvitationEntity::class,
        CachedGroupDetailEntity::class,
        CachedGroupMemberEntity::class,
        CachedPeerProfileEntity::class,
    ],
    version = 14,
)
abstract class NibiDatabase : RoomDatabase() {
    /**
     * Room implements each abstract accessor; one DAO may cover several tables, as groupCacheDao
     * covers both group tables.
     */
    abstract fun syncStateDao(): SyncStateDao
    abstract fun drawingDraftDao(): DrawingDraftDao
    abstract fun pendingRevisionDao(): PendingRevisionDao
    abstract fun noteCacheDao(): NoteCacheDao
    abstract fun conversationCacheDao(): ConversationCacheDao
    abstract fun profileCacheDao(): ProfileCacheDao
    abstract fun relationshipCacheDao(): RelationshipCacheDao
    abstract fun invitationCacheDao(): InvitationCacheDao
    abstract fun groupCacheDao(): GroupCacheDao
    abstract fun peerProfileCacheDao(): PeerProfileCacheDao

    /**
     * The steps from version 1 to 14. Version 1 holds the first seven tables of the schema with
     * their leading columns; each later step adds what the version 14 schema lists after them:
     * tables in their order, and columns appended behind `cachedAt` / `updatedAt`. Each created
     * table or index uses the statement [NibiDatabase_Impl] creates it with, so a migrated file
     * validates like a new one.
     */
    companion object {
        val MIGRATION_1_2: Migration = migration(1, 2) {
            // A new table needs no copy step, and IF NOT EXISTS keeps the statement from failing
            // when the table is already there.
            it.execSQL("CREATE TABLE IF NOT EXISTS `hidden_notes` (`noteId` TEXT NOT NULL, PRIMARY KEY(`noteId`))")
        }

        val MIGRATION_2_3: Migration = migration(2, 3) {
            it.execSQL("CREATE TABLE IF NOT EXISTS `cached_relationships` (`relationshipId` TEXT NOT NULL, `type` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `peerUserId` TEXT NOT NULL, `peerDisplayName` TEXT NOT NULL, `peerHasPartner` INTEGER NOT NULL, PRIMARY KEY(`relationshipId`))")
        }

        val MIGRATION_3_4: Migration = migration(3, 4) {
            it.execSQL("CREATE TABLE IF NOT EXISTS `cached_invitations` (`invitationId` TEXT NOT NULL, `relationshipType` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, `revokedAt` INTEGER, `acceptanceCount` INTEGER NOT NULL, PRIMARY KEY(`invitationId`))")
        }

        val MIGRATION_4_5: Migration = migration(4, 5) {
            // SQLite gives every existing row NULL in an appended nullable column, so ALTER TABLE
            // is enough here. SQLite refuses to add a NOT NULL column without a default, which is
            // why the later NOT NULL columns go through rebuild.
            it.execSQL("ALTER TABLE `cached_invitations` ADD COLUMN `url` TEXT")
        }

        /** Group conversations: a name, an owner and a membership version (1 for existing rows). */
        val MIGRATION_5_6: Migration = migration(5, 6) {
            // Worked example: kept has six names and filled one, so the copy runs INSERT INTO
            // cached_conversations (six kept columns, membershipVersion) SELECT six kept columns,
            // ? FROM cached_conversations_old, with 1 bound to the lone placeholder; name and
            // ownerUserId are in neither list and come out NULL.
            rebuild(
                it, "cached_conversations",
                "CREATE TABLE IF NOT EXISTS `cached_conversations` (`conversationId` TEXT NOT NULL, `type` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `membersJson` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, `name` TEXT, `ownerUserId` TEXT, `membershipVersion` INTEGER NOT NULL, PRIMARY KEY(`conversationId`))",
                kept = listOf("conversationId", "type", "createdAt", "updatedAt", "membersJson", "cachedAt"),
                filled = mapOf("membershipVersion" to 1L),
            )
        }

        val MIGRATION_6_7: Migration = migration(6, 7) {
            // Both group tables start empty; cached_group_members keys on the pair of
            // conversationId and userId, so a user appears at most once per group.
            it.execSQL("CREATE TABLE IF NOT EXISTS `cached_group_details` (`conversationId` TEXT NOT NULL, `name` TEXT NOT NULL, `ownerUserId` TEXT NOT NULL, `membershipVersion` INTEGER NOT NULL, `memberCount` INTEGER NOT NULL, `myRole` TEXT NOT NULL, `accessible` INTEGER NOT NULL, `refreshedAt` INTEGER NOT NULL, PRIMARY KEY(`conversationId`))")
            it.execSQL("CREATE TABLE IF NOT EXISTS `cached_group_members` (`conversationId` TEXT NOT NULL, `userId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `role` TEXT NOT NULL, `joinedAt` INTEGER NOT NULL, PRIMARY KEY(`conversationId`, `userId`))")
        }

        /** Existing conversations start out accessible. */
        val MIGRATION_7_8: Migration = migration(7, 8) {
            // kept must name every column the old table already had, here the nine from version 6.
            // A nullable column left out comes out NULL, and a NOT NULL one left out makes the
            // copy fail. inaccessible is set to 0 on each copied row.
            rebuild(
                it, "cached_conversations",
                "CREATE TABLE IF NOT EXISTS `cached_conversations` (`conversationId` TEXT NOT NULL, `type` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `membersJson` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, `name` TEXT, `ownerUserId` TEXT, `membershipVersion` INTEGER NOT NULL, `inaccessible` INTEGER NOT NULL, PRIMARY KEY(`conversationId`))",
                kept = listOf("conversationId", "type", "createdAt", "updatedAt", "membersJson", "cachedAt", "name", "ownerUserId", "membershipVersion"),
                filled = mapOf("inaccessible" to 0L),
            )
        }

        /** The own profile gains an avatar; existing rows have none, at version 0. */
        val MIGRATION_8_9: Migration = migration(8, 9) {
            // avatarMediaId is in neither list, so every migrated profile gets NULL there and
            // avatarVersion 0.
            rebuild(
                it, "cached_profile",
                "CREATE TABLE IF NOT EXISTS `cached_profile` (`profileKey` TEXT NOT NULL, `userId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `hasFcmToken` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, `avatarMediaId` TEXT, `avatarVersion` INTEGER NOT NULL, PRIMARY KEY(`profileKey`))",
                kept = listOf("profileKey", "userId", "displayName", "deviceId", "hasFcmToken", "cachedAt"),
                filled = mapOf("avatarVersion" to 0L),
            )
        }

        val MIGRATION_9_10: Migration = migration(9, 10) {
            it.execSQL("CREATE TABLE IF NOT EXISTS `cached_peer_profiles` (`userId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `avatarMediaId` TEXT, `avatarVersion` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`userId`))")
        }

        /** Revisions drawn in a live room remember the room. */
        val MIGRATION_10_11: Migration = migration(10, 11) {
            // Existing pending and cached revisions get NULL for roomId; appending it last gives
            // the column order that the revision adapters bind in.
            it.execSQL("ALTER TABLE `pending_revisions` ADD COLUMN `roomId` TEXT")
            it.execSQL("ALTER TABLE `cached_revisions` ADD COLUMN `roomId` TEXT")
        }

        /** The latest note is kept on the conversation row. */
        val MIGRATION_11_12: Migration = migration(11, 12) {
            // All three columns are nullable, so existing conversation rows read them back as
            // NULL.
            it.execSQL("ALTER TABLE `cached_conversations` ADD COLUMN `latestNoteId` TEXT")
            it.execSQL("ALTER TABLE `cached_conversations` ADD COLUMN `latestRevisionId` TEXT")
            it.execSQL("ALTER TABLE `cached_conversations` ADD COLUMN `latestNoteAt` INTEGER")
        }

        /** Notes are listed newest first. */
        val MIGRATION_12_13: Migration = migration(12, 13) {
            // Only adds an index, so no rows change; IF NOT EXISTS lets the statement pass when
            // the index is already present.
            it.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_notes_updatedAt` ON `cached_notes` (`updatedAt`)")
        }

        /** The outbox picks revisions by state; history reads them by time. */
        val MIGRATION_13_14: Migration = migration(13, 14) {
            // Two separate indexes, one per table; neither touches row data.
            it.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_revisions_state` ON `pending_revisions` (`state`)")
            it.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_revisions_createdAt` ON `cached_revisions` (`createdAt`)")
        }

        /**
         * Wraps a lambda in an anonymous Migration so each step above is a single block, and the
         * connection given to migrate goes straight to that lambda.
         */
        private fun migration(from: Int, to: Int, steps: (SQLiteConnection) -> Unit): Migration =
            object : Migration(from, to) {
                override fun migrate(connection: SQLiteConnection) = steps(connection)
            }

        /**
         * Recreates [table] from [create] (a table without indexes), copying the [kept] columns
         * and setting each of the new NOT NULL columns in [filled] to its value on every row.
         */
        private fun rebuild(
            connection: SQLiteConnection,
            table: String,
            create: String,
            kept: List<String>,
            filled: Map<String, Long>,
        ) {
            // Renaming first frees the name. Otherwise CREATE TABLE IF NOT EXISTS would find the
            // old table and do nothing, and the copy would read and write the same table.
            connection.execSQL("ALTER TABLE `$table` RENAME TO `${table}_old`")
            connection.execSQL(create)
            // Kept names come first, then filled names: kept a, b and filled c give `a`,`b`,`c`.
            val columns = (kept + filled.keys).joinToString(",") { "`$it`" }
            // The select mirrors that order with one ? per filled column, giving `a`,`b`,? in that
            // example.
            val values = (kept.map { "`$it`" } + filled.keys.map { "?" }).joinToString(",")
            // The values of filled iterate in the same order as its keys, because mapOf keeps
            // insertion order. Binding index + 1 therefore pairs each ? with its column's value,
            // and the first filled value lands on placeholder 1.
            connection.prepare("INSERT INTO `$table` ($columns) SELECT $values FROM `${table}_old`").use { statement ->
                filled.values.forEachIndexed { index, value -> statement.bindLong(index + 1, value) }
                // One step runs the whole INSERT ... SELECT and copies every row; an empty old
                // table copies nothing and still succeeds.
                statement.step()
            }
            // The old table is dropped only after the copy, so its rows exist until they are in
            // the new table.
            connection.execSQL("DROP TABLE `${table}_old`")
        }
    }
}
