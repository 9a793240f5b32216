package app.pritanix.data.identity

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.WorkManager
import app.pritanix.data.local.NibiDatabase
import app.pritanix.data.preferences.AppPreferences
import app.pritanix.data.preferences.HomeLayoutStore
import app.pritanix.data.preferences.MutedConversationsStore
import app.pritanix.data.preferences.SavedColoursStore
import app.pritanix.domain.identity.LocalDataReset
import app.pritanix.domain.widget.WidgetRefreshScheduler
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Clears every local store the app keeps: scheduled work, notifications, the database,
 * preference stores, app-owned files, the cache and widgets.
 *
 * Every step is independent and a failed one does not stop the next.
 */
@Singleton
class LocalDataWiper
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
        private val database: NibiDatabase,
        private val preferences: AppPreferences,
        private val savedColours: SavedColoursStore,
        private val homeLayout: HomeLayoutStore,
        private val muted: MutedConversationsStore,
        private val widgets: WidgetRefreshScheduler,
        private val io: CoroutineDispatcher,
    ) : LocalDataReset {
        override suspend fun wipe() {
            withContext(io) {
                // Runs first, and result.get() waits for the cancellation, so no new work starts
                // against the stores cleared below.
                step { WorkManager.getInstance(context).cancelAllWork().result.get() }
                step { NotificationManagerCompat.from(context).cancelAll() }
                step { database.clearAllTables() }
                step { preferences.clear() }
                step { savedColours.clear() }
                step { homeLayout.clear() }
                step { muted.clear() }
                // Each directory is its own step, so one failed deletion does not skip the others.
                OWN_DIRECTORIES.forEach { name ->
                    step { File(context.filesDir, name).deleteRecursively() }
                }
                // Empties the cache but keeps the directory; a null listing means nothing is
                // deleted.
                step { context.cacheDir.listFiles()?.forEach { it.deleteRecursively() } }
                // Runs last, after every store has been cleared.
                step { widgets.forget(null) }
            }
        }

        /** App-owned subdirectories of the files directory that are removed on wipe. */
        private companion object {
            val OWN_DIRECTORIES = listOf("media", "photos", "stickers")
        }

        // Catches every Throwable, including Errors, but rethrows CancellationException (the type
        // kotlinx.coroutines uses on the JVM) so cancelling the caller still aborts the wipe.
        private inline fun step(block: () -> Unit) {
            try {
                block()
            } catch (cancellation: CancellationException) {
                // Cancellation must keep unwinding.
                throw cancellation
            } catch (_: Throwable) {
                // Any other failure is ignored so the remaining steps still run.
            }
        }
    }
