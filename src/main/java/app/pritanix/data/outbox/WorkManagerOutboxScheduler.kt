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

/** Runs [OutboxWorker] through WorkManager once the device is online. */
@Singleton
class WorkManagerOutboxScheduler @Inject constructor(
    private val workManager: WorkManager,
) : OutboxScheduler {

    override fun scheduleSend() {
        val request = OneTimeWorkRequestBuilder<OutboxWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // A pass asked for while one runs goes after it, so a revision queued mid-drain is not
        // left behind.
        workManager.enqueueUniqueWork(OutboxWorker.WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
