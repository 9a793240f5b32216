package app.pritanix.data.outbox

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Runs the outbox as one uniquely named [OutboxWorker] chain once the network is up.
 */
@Singleton
class WorkManagerOutboxScheduler @Inject constructor(
    private val workManager: WorkManager,
) : OutboxScheduler {

    override fun scheduleSend() {
        val request = OneTimeWorkRequestBuilder<OutboxWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // Appended, so a revision queued while a pass runs still gets a pass after it.
        workManager.enqueueUniqueWork(OutboxWorker.WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
