/*
 * Reads the device's current FCM token, compares it with the last recorded submission and the
 * current time through fcmTokenNeedsUpload, and uploads it only when that check asks for it. The
 * upload is skipped, yet reported as success, when there is no enrollment. The session generation
 * is read before the request and checked again after it, and the submission is recorded only if
 * the two match.
 */
package app.pritanix.data.repository

import app.pritanix.data.identity.SessionStore
import app.pritanix.data.preferences.AppPreferences
import app.pritanix.data.remote.ControlPlaneApi
import app.pritanix.data.remote.dto.UpdateFcmTokenRequestDto
import app.pritanix.domain.error.AppResult
import app.pritanix.domain.error.DomainError
import app.pritanix.domain.push.FcmTokenSubmission
import app.pritanix.domain.push.PushTokenRepository
import app.pritanix.domain.push.fcmTokenNeedsUpload

import com.google.firebase.messaging.FirebaseMessaging

import java.util.concurrent.CancellationException

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Uploads the device's FCM token to the control plane. The stored token and its timestamp are written only after the
 * accepted mutation, under the session generation guard, so a confirmation never lands on a re-bound device. A missing
 * FCM token makes [syncToken] fail with [DomainError.Unknown].
 */
@Singleton
class PushTokenRepositoryImpl @Inject constructor(
    private val api: ControlPlaneApi,
    private val session: SessionStore,
    private val messaging: FirebaseMessaging,
    private val preferences: AppPreferences,
    private val io: CoroutineDispatcher,
) : PushTokenRepository {

    override suspend fun syncToken(): AppResult<Unit> = withContext(io) {
        // A failed or cancelled token lookup comes back as null and is reported as an unknown
        // error, with no upload attempted.
        val token = currentToken() ?: return@withContext AppResult.Failure(DomainError.Unknown)
        val last = preferences.fcmTokenSubmission.first()
        // The check is passed the token, the stored submission and the current time, so an
        // unchanged token can still be sent again once time has passed.
        if (!fcmTokenNeedsUpload(token, last, System.currentTimeMillis())) return@withContext AppResult.Success(Unit)
        submitToken(token)
    }

    override suspend fun submitToken(token: String): AppResult<Unit> = withContext(io) {
        // Without an enrollment nothing is sent or recorded, so a later sync will try again.
        if (session.enrollment() == null) return@withContext AppResult.Success(Unit)
        val generation = session.generation
        try {
            api.updateFcmToken(UpdateFcmTokenRequestDto(token))
            // If the generation changed during the request, the result is still success, but
            // nothing is recorded for the new binding.
            if (session.generation != generation) return@withContext AppResult.Success(Unit)
            preferences.setFcmTokenSubmission(FcmTokenSubmission(token, System.currentTimeMillis()))
            AppResult.Success(Unit)
        } catch (error: Throwable) {
            // Rethrowing cancellation lets the coroutine stop, instead of the cancellation being
            // turned into a failure result.
            if (error is CancellationException) throw error
            AppResult.Failure(error.toDomainError())
        }
    }

    /**
     * Turns the Task callbacks into a suspending call, and both failure and cancel resume with
     * null.
     */
    private suspend fun currentToken(): String? = suspendCancellableCoroutine { continuation ->
        messaging.token
            .addOnSuccessListener { continuation.resume(it) }
            .addOnFailureListener { continuation.resume(null) }
            .addOnCanceledListener { continuation.resume(null) }
    }
}
