/*
 * Enqueues ProfileRefreshWorker in two ways: once for a single user, or as an hourly job. The
 * hourly job passes no user id, so the worker refreshes every known peer.
 */
package app.pritanix.data.push

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WorkManagerProfileRefreshScheduler @Inject constructor(
    private val workManager: WorkManager,
) : ProfileRefreshScheduler {

    override fun refresh(userId: String) {
        val request = OneTimeWorkRequestBuilder<ProfileRefreshWorker>()
            .setInputData(Data.Builder().putString(ProfileRefreshWorker.KEY_USER_ID, userId).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // Per-user unique name with REPLACE keeps at most one refresh per user; a repeated call
        // replaces the earlier one.
        workManager.enqueueUniqueWork("$ONCE_NAME-$userId", ExistingWorkPolicy.REPLACE, request)
    }

    override fun refreshAll() {
        // Has no input data, so the worker falls back to all known peers; no network constraint or
        // backoff is set.
        val request = PeriodicWorkRequestBuilder<ProfileRefreshWorker>(1, TimeUnit.HOURS).build()
        // KEEP leaves an existing hourly job in place, so repeated calls neither reset its period
        // nor add a second job.
        workManager.enqueueUniquePeriodicWork(PERIODIC_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private companion object {
        const val ONCE_NAME = "profile-refresh"
        const val PERIODIC_NAME = "profile-refresh-hourly"
    }
}
