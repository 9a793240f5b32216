/*
 * Turns a note event into a one-off NotePushSyncWorker run. The conversation id, note id and event
 * type are passed as input data. The run waits for a network connection, and retries back off
 * exponentially from 30 seconds.
 */
package app.pritanix.data.push

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WorkManagerNotePushSyncScheduler @Inject constructor(
    private val workManager: WorkManager,
) : NotePushSyncScheduler {

    override fun schedule(event: NoteEvent) {
        val request = OneTimeWorkRequestBuilder<NotePushSyncWorker>()
            .setInputData(
                Data.Builder()
                    .putString("conversationId", event.conversationId)
                    .putString("noteId", event.noteId)
                    .putString("eventType", event.eventType)
                    .build(),
            )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // Uniqueness is keyed only by note id. With REPLACE, a newer event for the same note
        // cancels the earlier one, even if the events differ in type. For example, a second event
        // for note n1 supersedes the first.
        workManager.enqueueUniqueWork("$WORK_NAME-${event.noteId}", ExistingWorkPolicy.REPLACE, request)
    }

    private companion object {
        const val WORK_NAME = "note-push-sync"
    }
}
