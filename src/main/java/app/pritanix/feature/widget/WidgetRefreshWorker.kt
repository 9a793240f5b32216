/*
 * Runs a widget refresh as a WorkManager job. It reads an optional conversation id and optional
 * change details from the input data and hands them to a new WidgetUpdater. The boolean that
 * update returns becomes either a retry or a success.
 */
package app.pritanix.feature.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.pritanix.domain.conversation.ConversationRepository
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.widget.WidgetChange
import app.pritanix.domain.widget.WidgetContentSource
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

class WidgetRefreshWorker @AssistedInject constructor(
    @Assisted private val context: Context,
    @Assisted parameters: WorkerParameters,
    private val content: WidgetContentSource,
    private val conversations: ConversationRepository,
    private val notes: NoteRepository,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // A change is built only when a note id is present, and both flags default to false when
        // they are absent.
        val change = inputData.getString(KEY_NOTE_ID)?.let {
            WidgetChange(it, inputData.getBoolean(KEY_NEW_NOTE, false), inputData.getBoolean(KEY_BY_ME, false))
        }
        // A null conversation id is passed through unchanged.
        val retry = WidgetUpdater(context, content, conversations, notes)
            .update(inputData.getString(KEY_CONVERSATION_ID), change)
        // A true result asks WorkManager to retry the job later instead of finishing it.
        return if (retry) Result.retry() else Result.success()
    }

    companion object {
        const val WORK_NAME = "widget-refresh"
        const val KEY_CONVERSATION_ID = "conversationId"
        const val KEY_NOTE_ID = "noteId"
        const val KEY_NEW_NOTE = "isNewNote"
        const val KEY_BY_ME = "byMe"
    }
}
