/*
 * Queues a single PushTokenWorker run. The run waits for a network connection, and when the worker
 * asks for a retry it backs off exponentially starting at 30 seconds.
 */
package app.pritanix.data.push

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WorkManagerPushTokenScheduler @Inject constructor(
    private val workManager: WorkManager,
) : PushTokenScheduler {

    override fun scheduleSync() {
        val request = OneTimeWorkRequestBuilder<PushTokenWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // Uses one fixed unique name with REPLACE, so a new request supersedes any sync already
        // queued and at most one is kept.
        workManager.enqueueUniqueWork(PushTokenWorker.WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }
}
