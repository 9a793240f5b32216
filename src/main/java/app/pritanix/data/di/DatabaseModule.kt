/*
 * Builds the app's one Room database and gives Dagger its DAOs, plus two stores made from the
 * application Context. The database is scoped @Singleton, and each DAO provider reads from that
 * instance, so every DAO is backed by the same database object. AppPreferences and CredentialStore
 * are each built once and shared.
 */
package app.pritanix.data.di

import android.content.Context
import androidx.room.Room
import app.pritanix.data.identity.CredentialStore
import app.pritanix.data.local.NibiDatabase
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
import app.pritanix.data.preferences.AppPreferences
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

@Module
object DatabaseModule {

    /**
     * Room opens the file on first access. For an older on-disk version, it chains these steps up
     * to the version NibiDatabase declares. For example, a file at version 11, with 14 declared,
     * runs 11→12, 12→13 and then 13→14. If no path through this list reaches the declared version,
     * Room throws when it opens the database, so each new schema version needs its migration added
     * here. Changing "nibi.db" would open a new, empty file instead.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): NibiDatabase =
        // Migrations only, never destructive.
        Room.databaseBuilder(context, NibiDatabase::class.java, "nibi.db")
            .addMigrations(
                NibiDatabase.MIGRATION_1_2,
                NibiDatabase.MIGRATION_2_3,
                NibiDatabase.MIGRATION_3_4,
                NibiDatabase.MIGRATION_4_5,
                NibiDatabase.MIGRATION_5_6,
                NibiDatabase.MIGRATION_6_7,
                NibiDatabase.MIGRATION_7_8,
                NibiDatabase.MIGRATION_8_9,
                NibiDatabase.MIGRATION_9_10,
                NibiDatabase.MIGRATION_10_11,
                NibiDatabase.MIGRATION_11_12,
                NibiDatabase.MIGRATION_12_13,
                NibiDatabase.MIGRATION_13_14,
            )
            .build()

    /**
     * These DAO providers are unscoped, so each injection calls the getter again, but every call
     * reaches the singleton database above.
     */
    @Provides fun providePendingRevisionDao(database: NibiDatabase): PendingRevisionDao = database.pendingRevisionDao()
    @Provides fun provideNoteCacheDao(database: NibiDatabase): NoteCacheDao = database.noteCacheDao()
    @Provides fun provideConversationCacheDao(database: NibiDatabase): ConversationCacheDao = database.conversationCacheDao()
    @Provides fun provideGroupCacheDao(database: NibiDatabase): GroupCacheDao = database.groupCacheDao()
    @Provides fun providePeerProfileCacheDao(database: NibiDatabase): PeerProfileCacheDao = database.peerProfileCacheDao()
    @Provides fun provideProfileCacheDao(database: NibiDatabase): ProfileCacheDao = database.profileCacheDao()
    @Provides fun provideSyncStateDao(database: NibiDatabase): SyncStateDao = database.syncStateDao()
    @Provides fun provideRelationshipCacheDao(database: NibiDatabase): RelationshipCacheDao = database.relationshipCacheDao()
    @Provides fun provideInvitationCacheDao(database: NibiDatabase): InvitationCacheDao = database.invitationCacheDao()
    @Provides fun provideDrawingDraftDao(database: NibiDatabase): DrawingDraftDao = database.drawingDraftDao()

    @Provides
    @Singleton
    fun provideAppPreferences(@ApplicationContext context: Context): AppPreferences =
        AppPreferences(context)

    /**
     * CredentialStore is built the same way, once, from the application Context.
     */
    @Provides
    @Singleton
    fun provideCredentialStore(@ApplicationContext context: Context): CredentialStore =
        CredentialStore(context)
}
