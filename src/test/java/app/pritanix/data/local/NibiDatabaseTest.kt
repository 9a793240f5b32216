/*
 * Opens the app's Room database through DatabaseModule.provideDatabase under Robolectric and
 * checks the DAO calls the background jobs use, along with an upgrade from a hand-built version 1
 * file. open() records the instance so the After hook can close it. The migration test first
 * writes the version 1 tables and rows into nibi.db with plain SQLiteDatabase and sets its version
 * to 1. Its later open() then has to upgrade that file, and the rows must survive with the columns
 * added since holding readable values.
 */
package app.pritanix.data.local

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import app.pritanix.data.di.DatabaseModule
import app.pritanix.data.local.entity.CachedGroupDetailEntity
import app.pritanix.data.local.entity.CachedGroupMemberEntity
import app.pritanix.data.local.entity.CachedNoteEntity
import app.pritanix.data.local.entity.CachedRevisionEntity
import app.pritanix.data.local.entity.DrawingDraftEntity
import app.pritanix.data.local.entity.HiddenNoteEntity
import app.pritanix.data.local.entity.PendingRevisionEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NibiDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Nullable so close() does nothing when a test fails before opening the database.
     */
    private var database: NibiDatabase? = null

    @After
    fun close() {
        database?.close()
    }

    /**
     * Stores the opened database in the field so the After hook closes it even if assertions fail.
     */
    private fun open() = DatabaseModule.provideDatabase(context).also { database = it }

    /**
     * Only the id and updatedAt vary, so rows can be told apart by ordering and equality;
     * -16777216 is 0xFF000000 as a signed Int.
     */
    private fun note(id: String, updatedAt: Long) =
        CachedNoteEntity(id, "c1", "u1", null, -16777216, "r-$id", 1, 1L, updatedAt, 5L)

    /**
     * roomId is a column that is not in the version 1 schema, so the migration test uses this
     * builder to prove the column exists after the upgrade.
     */
    private fun revision(id: String, noteId: String) =
        CachedRevisionEntity(id, noteId, 1, 0, "u1", "d1", null, "hash", 1L, 5L, roomId = "room")

    @Test
    fun daosUsedByTheJobsWriteAndReadRows() = runBlocking {
        val db = open()
        val notes = db.noteCacheDao()
        notes.upsertNote(note("n1", 10L))
        notes.upsertNote(note("n2", 20L))
        // Upserting n2 again replaces its row, and n2 at 30 is listed before n1 at 10, which shows
        // notes() returns the newest update first.
        notes.upsertNote(note("n2", 30L))
        notes.upsertRevisions(listOf(revision("r1", "n1"), revision("r2", "n2")))
        assertEquals(listOf("n2", "n1"), notes.notes("c1").map { it.noteId })
        assertEquals(note("n1", 10L), notes.findNote("n1"))
        assertEquals(listOf(revision("r1", "n1")), notes.revisions("n1"))

        notes.hideNote(HiddenNoteEntity("n1"))
        // Hiding the same note twice must not fail, and a hidden note is not returned by findNote.
        notes.hideNote(HiddenNoteEntity("n1"))
        assertNull(notes.findNote("n1"))
        notes.unhideNote("n1")
        // Replacing c1's notes with only n1 removes n2, and the empty revisions("n2") shows its
        // revisions are removed with it.
        notes.replaceNotesIn("c1", listOf(note("n1", 40L)))
        assertEquals(listOf("n1"), notes.allNotes().map { it.noteId })
        assertEquals(emptyList<CachedRevisionEntity>(), notes.revisions("n2"))

        val groups = db.groupCacheDao()
        groups.upsertDetail(CachedGroupDetailEntity("g1", "Group", "u1", 2, 2, "owner", true, 7L))
        groups.replaceMembers("g1", listOf(CachedGroupMemberEntity("g1", "u2", "bea", "member", 1L), CachedGroupMemberEntity("g1", "u1", "Al", "member", 1L)))
        // The members come back in a different order from the one inserted, so members() applies
        // its own ordering.
        assertEquals(listOf("u1", "u2"), groups.members("g1").map { it.userId })
        assertEquals(2, groups.detail("g1")?.membershipVersion)
        // After markInaccessible, detail() returns null for the group.
        groups.markInaccessible("g1")
        assertNull(groups.detail("g1"))

        // A QUEUED row with no attempts is one that sendable() returns.
        val pending = PendingRevisionEntity("p1", "n1", 1, "{}", null, "QUEUED", 0, null, 1L, 1L)
        db.pendingRevisionDao().upsert(pending)
        assertEquals(listOf(pending), db.pendingRevisionDao().sendable())
        db.drawingDraftDao().upsert(DrawingDraftEntity("draft:c1", "{}", 3L))
        assertEquals("{}", db.drawingDraftDao().find("draft:c1")?.payload)
    }

    @Test
    fun aVersionOneFileMigratesToTheCurrentSchemaKeepingItsRows() = runBlocking {
        // The databases directory may not exist yet in a fresh Robolectric run, so it is created
        // before the file is opened.
        val file = context.getDatabasePath("nibi.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            V1_TABLES.forEach(old::execSQL)
            old.execSQL(
                "INSERT INTO cached_conversations VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("c1", "group", 1L, 2L, "[]", 3L),
            )
            old.execSQL("INSERT INTO cached_profile VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any>("self", "u1", "Al", "d1", 1, 3L))
            // Writing user_version 1 is what makes Room treat the file as version 1 and run its
            // migrations on the next open().
            old.version = 1
        }

        val db = open()
        // The version 1 insert had no membershipVersion or inaccessible columns, so 1 and false
        // come from the values the migration fills in.
        val conversation = db.conversationCacheDao().find("c1")!!
        assertEquals(1, conversation.membershipVersion)
        assertFalse(conversation.inaccessible)
        assertEquals(0, db.profileCacheDao().find()?.avatarVersion)
        // Writing and reading roomId only works if the upgrade added that column to
        // cached_revisions.
        db.noteCacheDao().upsertRevisions(listOf(revision("r1", "n1")))
        assertEquals("room", db.noteCacheDao().revisions("n1").single().roomId)
    }

    private companion object {
        /** The version 1 schema: the first seven tables, before any later column or index. */
        val V1_TABLES = listOf(
            "CREATE TABLE `sync_state` (`resourceKey` TEXT NOT NULL, `lastSyncedAt` INTEGER NOT NULL, PRIMARY KEY(`resourceKey`))",
            "CREATE TABLE `drawing_drafts` (`draftKey` TEXT NOT NULL, `payload` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`draftKey`))",
            "CREATE TABLE `pending_revisions` (`pendingId` TEXT NOT NULL, `noteId` TEXT NOT NULL, `baseSequence` INTEGER NOT NULL, `payload` TEXT NOT NULL, `liveSessionId` TEXT, `state` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastFailure` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`pendingId`))",
            "CREATE INDEX `index_pending_revisions_noteId` ON `pending_revisions` (`noteId`)",
            "CREATE TABLE `cached_notes` (`noteId` TEXT NOT NULL, `conversationId` TEXT NOT NULL, `creatorUserId` TEXT NOT NULL, `backgroundMediaId` TEXT, `backgroundColor` INTEGER, `currentRevisionId` TEXT, `currentSequence` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`noteId`))",
            "CREATE INDEX `index_cached_notes_conversationId` ON `cached_notes` (`conversationId`)",
            "CREATE TABLE `cached_revisions` (`revisionId` TEXT NOT NULL, `noteId` TEXT NOT NULL, `sequence` INTEGER NOT NULL, `baseSequence` INTEGER NOT NULL, `authorUserId` TEXT NOT NULL, `authorDeviceId` TEXT NOT NULL, `liveSessionId` TEXT, `contentHash` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`revisionId`))",
            "CREATE INDEX `index_cached_revisions_noteId` ON `cached_revisions` (`noteId`)",
            "CREATE TABLE `cached_conversations` (`conversationId` TEXT NOT NULL, `type` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `membersJson` TEXT NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`conversationId`))",
            "CREATE TABLE `cached_profile` (`profileKey` TEXT NOT NULL, `userId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `deviceId` TEXT NOT NULL, `hasFcmToken` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`profileKey`))",
        )
    }
}
