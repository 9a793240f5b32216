/*
 * Background job that asks the push token repository to sync its token and maps the outcome to a
 * WorkManager result.
 */
package app.pritanix.data.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.push.PushTokenRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

class PushTokenWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val tokens: PushTokenRepository,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = when (val result = tokens.syncToken()) {
        is AppResult.Success -> Result.success()
        is AppResult.Failure -> if (result.error == DomainError.Offline) Result.retry() else Result.success()
    }

    companion object {
        /**
         * Unique work name used by WorkManagerPushTokenScheduler.
         */
        const val WORK_NAME = "push-token-sync"
    }
}
