package app.pritanix.data.push

import android.content.Context
import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.note.NoteRepository
import app.pritanix.domain.widget.WidgetRefreshScheduler
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/**
 * The background catch-up for a note push, scheduled by [WorkManagerNotePushSyncScheduler]:
 * reloads the conversation's notes and the pushed note, then repaints the widget.
 */
@HiltWorker
class NotePushSyncWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val notes: NoteRepository,
    private val widgets: WidgetRefreshScheduler,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val conversationId = inputData.getString("conversationId").orEmpty()
        val noteId = inputData.getString("noteId").orEmpty()
        val eventType = inputData.getString("eventType").orEmpty()
        // A failed list reload is retried with the backoff the scheduler set.
        if (conversationId.isNotBlank() && notes.notes(conversationId) is AppResult.Failure) {
            return Result.retry()
        }
        if (noteId.isNotBlank() && eventType != "NOTE_DELETED") {
            val content = notes.reconstruct(noteId)
            if (content is AppResult.Failure) return Result.retry()
            (content as AppResult.Success).value?.note?.currentRevisionId?.let { notes.composite(noteId, it) }
        }
        if (conversationId.isNotBlank()) widgets.refreshNow(conversationId, pushedChange(noteId, eventType))
        return Result.success()
    }
}
