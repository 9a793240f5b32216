package app.pritanix.data.outbox

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

import java.util.concurrent.CancellationException

/**
 * The WorkManager face of the outbox: [OutboxSender] drains the outbox; this worker just
 * schedules it to try again if it could not.
 *
 * Assisted injection — WorkManager constructs the worker and Hilt supplies the rest.
 */
class OutboxWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val sender: OutboxSender
) : CoroutineWorker(context, parameters) {

    /**
     * DRAINED and NOTHING_TO_DO both end the work. Only RETRY or a non-cancellation exception asks
     * WorkManager to run it again.
     */
    override suspend fun doWork(): Result = try {
        when (sender.drain()) {
            SendOutcome.DRAINED, SendOutcome.NOTHING_TO_DO -> Result.success()
            SendOutcome.RETRY -> Result.retry()
        }
    } catch (e: CancellationException) {
        // Never swallow cancellation.
        throw e
    } catch (e: Exception) {
        // Logs only the exception's class name, never its message.
        println("DoodleOutbox: Outbox worker threw ${e::class.simpleName}")
        Result.retry()
    }

    companion object {
        const val WORK_NAME = "outbox-send"
    }
}
