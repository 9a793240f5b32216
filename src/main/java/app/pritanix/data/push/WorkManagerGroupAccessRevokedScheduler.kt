/*
 * Schedules a one-off GroupAccessRevokedWorker run for a conversation. The run waits for a network
 * connection, and retries back off exponentially starting at 30 seconds.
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
class WorkManagerGroupAccessRevokedScheduler @Inject constructor(
    private val workManager: WorkManager,
) : GroupAccessRevokedScheduler {

    override fun schedule(conversationId: String) {
        val request = OneTimeWorkRequestBuilder<GroupAccessRevokedWorker>()
            .setInputData(Data.Builder().putString("conversationId", conversationId).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // The work name contains the conversation id, so each conversation has its own slot.
        // REPLACE cancels earlier work for the same conversation and enqueues this request
        // instead.
        workManager.enqueueUniqueWork("$WORK_NAME-$conversationId", ExistingWorkPolicy.REPLACE, request)
    }

    private companion object {
        const val WORK_NAME = "group-access-revoked"
    }
}
