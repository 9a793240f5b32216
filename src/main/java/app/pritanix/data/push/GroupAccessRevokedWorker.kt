package app.pritanix.data.push

import android.content.Context

import androidx.hilt.work.HiltWorker
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import app.pritanix.domain.conversation.ConversationRepository

import dagger.assisted.Assisted
import dagger.assisted.AssistedInject

/**
 * Removes an access-revoked group from a participant's local list by marking its local membership
 * inaccessible, then refreshing the conversation list.
 */
@HiltWorker
class GroupAccessRevokedWorker @AssistedInject constructor(
    @Assisted context: Context,
    @Assisted parameters: WorkerParameters,
    private val conversations: ConversationRepository,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val conversationId = inputData.getString(KEY_CONVERSATION_ID).orEmpty()
        // A blank or absent id ends in success rather than failure, so WorkManager never retries a
        // job that can do nothing.
        if (conversationId.isBlank()) return Result.success()
        // Mark the membership inaccessible locally, then refresh the list so the group drops out.
        conversations.markInaccessible(conversationId)
        // The returned list is unused. The call must come after markInaccessible so the refreshed
        // list leaves the group out.
        conversations.conversations()
        return Result.success()
    }

    companion object {
        /**
         * Input-data key that doWork reads. Whoever enqueues this worker must put the id under it.
         */
        const val KEY_CONVERSATION_ID = "conversationId"
    }
}
