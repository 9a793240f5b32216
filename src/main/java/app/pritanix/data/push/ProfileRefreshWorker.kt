/*
 * Background job that, for each peer to refresh, looks up the peer's profile and asks the media
 * repository for a local copy of its avatar. The peer list comes either from the input data or
 * from the identity repository.
 */
package app.pritanix.data.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.identity.IdentityRepository
import app.pritanix.domain.media.MediaRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

class ProfileRefreshWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val identity: IdentityRepository,
    private val media: MediaRepository,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // A non-blank user id refreshes that peer only; otherwise every known peer is refreshed.
        val only = inputData.getString(KEY_USER_ID)?.takeIf { it.isNotBlank() }?.let(::listOf)
        for (userId in only ?: identity.knownPeerIds()) {
            // Failed profile lookups and profiles without an avatar id are skipped without
            // stopping the loop.
            val avatarId = (identity.peerProfile(userId) as? AppResult.Success)?.value?.avatarMediaId
            if (avatarId != null) media.localCopy(avatarId)
        }
        // Reports success even when lookups failed, so WorkManager does not retry this job.
        return Result.success()
    }

    companion object {
        /**
         * The same key is written by WorkManagerProfileRefreshScheduler when it schedules a
         * single-user refresh.
         */
        const val KEY_USER_ID = "userId"
    }
}
