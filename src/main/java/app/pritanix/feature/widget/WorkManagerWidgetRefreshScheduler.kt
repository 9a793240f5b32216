package app.pritanix.feature.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.widget.WidgetChange
import app.pritanix.domain.widget.WidgetContentSource
import app.pritanix.domain.widget.WidgetRefreshScheduler
import dagger.Lazy
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Production [WidgetRefreshScheduler]: background refreshes go through WorkManager as unique
 * work, while [refreshNow], [showLocal] and [forget] update the widgets directly.
 */
@Singleton
class WorkManagerWidgetRefreshScheduler @Inject constructor(
    private val workManager: WorkManager,
    @ApplicationContext private val context: Context,
    private val content: Lazy<WidgetContentSource>,
    private val conversations: Lazy<ConversationRepository>,
    private val notes: Lazy<NoteRepository>,
) : WidgetRefreshScheduler {

    override fun refreshAll() = enqueue(conversationId = null, change = null)

    override suspend fun refreshNow(conversationId: String) = refreshNowFor(conversationId, null)

    override suspend fun refreshNow(conversationId: String, change: WidgetChange) =
        refreshNowFor(conversationId, change)

    /**
     * Updates the widget in place; if the update reports that more work is needed, or it
     * fails, a background refresh is enqueued as well.
     */
    private suspend fun refreshNowFor(conversationId: String?, change: WidgetChange?) {
        val remote = runCatching {
            // The lazy dependencies are resolved only here, inside runCatching, so a failure while
            // creating them is caught like a failed update.
            WidgetUpdater(context, content.get(), conversations.get(), notes.get())
                .update(conversationId, change)
        }.getOrDefault(true)
        if (remote) enqueue(conversationId, change)
    }

    override suspend fun forget(conversationId: String?) {
        // Clear the stored state of every widget bound to this conversation (all widgets when
        // the id is null), then redraw each widget.
        val widget = DoodleWidget()
        val manager = GlanceAppWidgetManager(context)
        manager.getGlanceIds(DoodleWidget::class.java).forEach { id ->
            updateAppWidgetState(
                context, PreferencesGlanceStateDefinition, id,
            ) { prefs ->
                if (conversationId == null ||
                    prefs[WidgetKeys.conversationId] == conversationId
                ) prefs.toMutablePreferences().apply { clear() } else prefs
            }
            // The redraw comes after the state write so the widget shows the cleared state.
            // Widgets whose conversation does not match keep their preferences unchanged.
            widget.update(context, id)
        }
    }

    override fun refresh(conversationId: String) = enqueue(conversationId, null)

    /**
     * Paints the widgets from local data right away, ignoring any failure, and then always
     * enqueues a background refresh too.
     */
    override suspend fun showLocal(conversationId: String, change: WidgetChange) {
        runCatching {
            WidgetUpdater(context, content.get(), conversations.get(), notes.get())
                .update(conversationId, change, false)
        }
        // Runs even when the local update threw, so the widgets still get a background refresh.
        enqueue(conversationId, change)
    }

    override fun refresh(conversationId: String, change: WidgetChange) =
        enqueue(conversationId, change)

    private fun enqueue(conversationId: String?, change: WidgetChange?) {
        val workInput = when (conversationId) {
            // With a null id the input is empty and any change is dropped; change fields are
            // written only alongside a conversation id.
            null -> Data.EMPTY
            else -> Data.Builder()
                .putString("conversationId", conversationId)
                .apply {
                    if (change != null) {
                        putString("noteId", change.noteId)
                        putBoolean("isNewNote", change.isNewNote)
                        putBoolean("byMe", change.byMe)
                    }
                }
                .build()
        }
        val request = OneTimeWorkRequest.Builder(WidgetRefreshWorker::class.java)
            .setInputData(workInput)
            // Retry a failed refresh with exponential backoff.
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // One unique work chain per conversation; a null id (refresh all) shares one key.
        workManager.enqueueUniqueWork(
            if (conversationId == null) "widget-refresh"
            else "widget-refresh-$conversationId",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }
}
